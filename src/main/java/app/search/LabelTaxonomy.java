package app.search;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Static label vocabularies and a parent-to-children map used to group labels.
 */
public abstract class LabelTaxonomy {
    /**
     * Lists exactly the keys of labelHierarchy in the same order, so adding a scene means updating
     * both.
     */
    public static final Set sceneLabels = m6.v_2.d(new String[]{"person", "portrait", "crowd", "pet", "wildlife",
            "plant", "water", "building", "city", "room", "home_interior", "food", "fruit", "vegetable", "meat",
            "document", "sports", "travel"});

    /**
     * "document" comes first and doubles as the parent key. The other 18 entries become its
     * children.
     */
    public static final Set documentLabels = m6.v_2.d(new String[]{"document", "receipt", "invoice", "id_card",
            "bank_card", "passport", "certificate", "contract", "medical_report", "chart", "table_document",
            "screenshot", "chat_screenshot", "qr_code", "barcode", "poster", "calendar", "newspaper",
            "delivery_label"});

    public static final Object labelHierarchy;

    public static final Set personOrDocumentLabels;

    static {
        // Every document label except the first "document" itself
        Collection documentChildren = new LinkedHashSet<>(MapsKt.mapCapacity(documentLabels.size()));
        // Only the first "document" is dropped. Every other label keeps its original order.
        boolean removed = false;
        for (Object label : documentLabels) {
            boolean keep = true;
            if (!removed && Intrinsics.areEqual(label, "document")) {
                removed = true;
                keep = false;
            }
            if (keep) {
                documentChildren.add(label);
            }
        }

        // This is not a strict tree. skyscraper sits under building and city, cycling under sports
        // and travel, and fruit, vegetable and meat are both keys and children of food.
        labelHierarchy = MapsKt.mapOf(new Pair[]{
                new Pair("person", m6.v_2.d(new String[]{"woman", "man", "child", "baby", "elderly", "selfie",
                        "portrait", "family", "couple", "friends", "bride", "groom", "student", "teacher", "doctor",
                        "nurse", "police", "worker", "chef", "athlete", "singer", "dancer", "face", "smile"})),
                new Pair("portrait", m6.v_2.d(new String[]{"woman", "man", "child", "baby", "selfie", "face",
                        "smile"})),
                new Pair("crowd", m6.v_2.d(new String[]{"family", "couple", "friends"})),
                new Pair("pet", m6.v_2.d(new String[]{"cat", "dog", "rabbit", "bird", "fish", "turtle"})),
                new Pair("wildlife", m6.v_2.d(new String[]{"panda", "monkey", "tiger", "lion", "elephant",
                        "giraffe", "zebra", "bear", "deer", "fox", "wolf", "squirrel", "snake", "frog", "butterfly",
                        "bee", "insect"})),
                new Pair("plant", m6.v_2.d(new String[]{"tree", "forest", "flower", "grass", "garden", "bamboo",
                        "lotus", "cactus", "water_lily"})),
                new Pair("water", m6.v_2.d(new String[]{"sea", "beach", "lake", "river", "waterfall", "island",
                        "glacier"})),
                new Pair("building", m6.v_2.d(new String[]{"house", "apartment", "tower", "temple", "church",
                        "mosque", "palace", "castle", "monument", "skyscraper", "shopping_mall", "hotel", "hospital",
                        "school", "university", "library", "museum", "cinema", "stadium", "office_building",
                        "traditional_building", "ruins"})),
                new Pair("city", m6.v_2.d(new String[]{"street", "bridge", "skyscraper", "shopping_mall",
                        "office_building"})),
                new Pair("room", m6.v_2.d(new String[]{"living_room", "bedroom", "kitchen", "bathroom", "office",
                        "classroom", "dining_room", "meeting_room", "corridor"})),
                new Pair("home_interior", m6.v_2.d(new String[]{"living_room", "bedroom", "kitchen", "bathroom",
                        "dining_room", "balcony", "bed", "sofa", "table", "chair", "cabinet", "wardrobe",
                        "bookshelf", "mirror", "lamp", "television", "refrigerator", "washing_machine",
                        "air_conditioner", "fan", "toilet", "bathtub", "shower", "sink"})),
                new Pair("food", m6.v_2.d(new String[]{"rice", "noodles", "dumplings", "hotpot", "barbecue",
                        "soup", "bread", "cake", "dessert", "ice_cream", "chocolate", "candy", "fruit", "apple",
                        "banana", "orange", "strawberry", "watermelon", "grape", "vegetable", "salad", "meat",
                        "beef", "pork", "chicken_food", "fish_food", "seafood", "egg", "breakfast", "coffee", "tea",
                        "milk", "beer", "wine"})),
                new Pair("fruit", m6.v_2.d(new String[]{"apple", "banana", "orange", "strawberry", "watermelon",
                        "grape"})),
                new Pair("vegetable", m6.v_2.c("salad")),
                new Pair("meat", m6.v_2.d(new String[]{"beef", "pork", "chicken_food", "fish_food", "seafood"})),
                new Pair("document", documentChildren),
                new Pair("sports", m6.v_2.d(new String[]{"running", "swimming", "cycling", "football",
                        "basketball", "athlete"})),
                new Pair("travel", m6.v_2.d(new String[]{"camping", "hiking", "cycling"}))
        });

        // Each entry is a child of either person or document in labelHierarchy. athlete is also a
        // child of sports.
        personOrDocumentLabels = m6.v_2.d(new String[]{"student", "teacher", "doctor", "nurse", "police", "worker",
                "chef", "athlete", "singer", "dancer", "id_card", "bank_card", "passport", "certificate", "contract",
                "medical_report", "invoice", "delivery_label"});
    }
}
