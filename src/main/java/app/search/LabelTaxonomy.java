package app.search;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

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
        Collection documentChildren = new LinkedHashSet<>(m6.s_2.d(documentLabels.size()));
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
        labelHierarchy = m6.s_2.e(new l6.d_2[]{
                new l6.d_2("person", m6.v_2.d(new String[]{"woman", "man", "child", "baby", "elderly", "selfie",
                        "portrait", "family", "couple", "friends", "bride", "groom", "student", "teacher", "doctor",
                        "nurse", "police", "worker", "chef", "athlete", "singer", "dancer", "face", "smile"})),
                new l6.d_2("portrait", m6.v_2.d(new String[]{"woman", "man", "child", "baby", "selfie", "face",
                        "smile"})),
                new l6.d_2("crowd", m6.v_2.d(new String[]{"family", "couple", "friends"})),
                new l6.d_2("pet", m6.v_2.d(new String[]{"cat", "dog", "rabbit", "bird", "fish", "turtle"})),
                new l6.d_2("wildlife", m6.v_2.d(new String[]{"panda", "monkey", "tiger", "lion", "elephant",
                        "giraffe", "zebra", "bear", "deer", "fox", "wolf", "squirrel", "snake", "frog", "butterfly",
                        "bee", "insect"})),
                new l6.d_2("plant", m6.v_2.d(new String[]{"tree", "forest", "flower", "grass", "garden", "bamboo",
                        "lotus", "cactus", "water_lily"})),
                new l6.d_2("water", m6.v_2.d(new String[]{"sea", "beach", "lake", "river", "waterfall", "island",
                        "glacier"})),
                new l6.d_2("building", m6.v_2.d(new String[]{"house", "apartment", "tower", "temple", "church",
                        "mosque", "palace", "castle", "monument", "skyscraper", "shopping_mall", "hotel", "hospital",
                        "school", "university", "library", "museum", "cinema", "stadium", "office_building",
                        "traditional_building", "ruins"})),
                new l6.d_2("city", m6.v_2.d(new String[]{"street", "bridge", "skyscraper", "shopping_mall",
                        "office_building"})),
                new l6.d_2("room", m6.v_2.d(new String[]{"living_room", "bedroom", "kitchen", "bathroom", "office",
                        "classroom", "dining_room", "meeting_room", "corridor"})),
                new l6.d_2("home_interior", m6.v_2.d(new String[]{"living_room", "bedroom", "kitchen", "bathroom",
                        "dining_room", "balcony", "bed", "sofa", "table", "chair", "cabinet", "wardrobe",
                        "bookshelf", "mirror", "lamp", "television", "refrigerator", "washing_machine",
                        "air_conditioner", "fan", "toilet", "bathtub", "shower", "sink"})),
                new l6.d_2("food", m6.v_2.d(new String[]{"rice", "noodles", "dumplings", "hotpot", "barbecue",
                        "soup", "bread", "cake", "dessert", "ice_cream", "chocolate", "candy", "fruit", "apple",
                        "banana", "orange", "strawberry", "watermelon", "grape", "vegetable", "salad", "meat",
                        "beef", "pork", "chicken_food", "fish_food", "seafood", "egg", "breakfast", "coffee", "tea",
                        "milk", "beer", "wine"})),
                new l6.d_2("fruit", m6.v_2.d(new String[]{"apple", "banana", "orange", "strawberry", "watermelon",
                        "grape"})),
                new l6.d_2("vegetable", m6.v_2.c("salad")),
                new l6.d_2("meat", m6.v_2.d(new String[]{"beef", "pork", "chicken_food", "fish_food", "seafood"})),
                new l6.d_2("document", documentChildren),
                new l6.d_2("sports", m6.v_2.d(new String[]{"running", "swimming", "cycling", "football",
                        "basketball", "athlete"})),
                new l6.d_2("travel", m6.v_2.d(new String[]{"camping", "hiking", "cycling"}))
        });

        // Each entry is a child of either person or document in labelHierarchy. athlete is also a
        // child of sports.
        personOrDocumentLabels = m6.v_2.d(new String[]{"student", "teacher", "doctor", "nurse", "police", "worker",
                "chef", "athlete", "singer", "dancer", "id_card", "bank_card", "passport", "certificate", "contract",
                "medical_report", "invoice", "delivery_label"});
    }
}
