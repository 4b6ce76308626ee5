/*
 * Fixed image-label vocabulary, built once when the class loads. It holds a set of top-level scene
 * labels, a set of document-type labels, a map from each scene label to its child labels, and a
 * mixed set of occupation and document labels. The "document" entry of the map is derived from
 * documentLabels rather than spelled out, so each document label added there also becomes a child
 * of "document". Children may appear under several parents, and some scene labels are themselves
 * children of other scene labels.
 */
package app.search;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class LabelTaxonomy {
    /**
     * Holds the same 18 labels as the keys of labelHierarchy, in the same order. Portrait is also
     * a child of person, and fruit, vegetable and meat are also children of food, so the hierarchy
     * nests more than one level.
     */
    public static final Set sceneLabels = SetsKt.setOf(new String[]{"person", "portrait", "crowd", "pet", "wildlife",
            "plant", "water", "building", "city", "room", "home_interior", "food", "fruit", "vegetable", "meat",
            "document", "sports", "travel"});

    /**
     * The generic "document" label comes first. The static block strips it out to build the
     * children of "document", so "document" never becomes its own child.
     */
    public static final Set documentLabels = SetsKt.setOf(new String[]{"document", "receipt", "invoice", "id_card",
            "bank_card", "passport", "certificate", "contract", "medical_report", "chart", "table_document",
            "screenshot", "chat_screenshot", "qr_code", "barcode", "poster", "calendar", "newspaper",
            "delivery_label"});

    /**
     * Read-only map from scene label to the set of its child labels. Because it is declared as
     * Object, callers must cast it to a Map. Overlaps are deliberate in the data: "skyscraper"
     * sits under building and city, "athlete" under person and sports, and "cycling" under sports
     * and travel.
     */
    public static final Object labelHierarchy;

    /**
     * Occupation labels taken from the person children, plus specific document types taken from
     * documentLabels.
     */
    public static final Set personOrDocumentLabels;

    static {
        // Every document label except the first "document" itself
        Collection documentChildren = new LinkedHashSet<>(MapsKt.mapCapacity(documentLabels.size()));
        // The flag limits removal to the first element equal to "document". Because a set has no
        // duplicates, exactly one label is dropped. Of the 19 document labels, 18 remain, running
        // from "receipt" to "delivery_label" in their original order. A set without "document"
        // would be copied whole.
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

        // mapOf with several pairs keeps insertion order, so iterating the map follows the order
        // written here. If a key were repeated, the later pair would overwrite the earlier one.
        labelHierarchy = MapsKt.mapOf(new Pair[]{
                new Pair("person", SetsKt.setOf(new String[]{"woman", "man", "child", "baby", "elderly", "selfie",
                        "portrait", "family", "couple", "friends", "bride", "groom", "student", "teacher", "doctor",
                        "nurse", "police", "worker", "chef", "athlete", "singer", "dancer", "face", "smile"})),
                new Pair("portrait", SetsKt.setOf(new String[]{"woman", "man", "child", "baby", "selfie", "face",
                        "smile"})),
                new Pair("crowd", SetsKt.setOf(new String[]{"family", "couple", "friends"})),
                new Pair("pet", SetsKt.setOf(new String[]{"cat", "dog", "rabbit", "bird", "fish", "turtle"})),
                new Pair("wildlife", SetsKt.setOf(new String[]{"panda", "monkey", "tiger", "lion", "elephant",
                        "giraffe", "zebra", "bear", "deer", "fox", "wolf", "squirrel", "snake", "frog", "butterfly",
                        "bee", "insect"})),
                new Pair("plant", SetsKt.setOf(new String[]{"tree", "forest", "flower", "grass", "garden", "bamboo",
                        "lotus", "cactus", "water_lily"})),
                new Pair("water", SetsKt.setOf(new String[]{"sea", "beach", "lake", "river", "waterfall", "island",
                        "glacier"})),
                new Pair("building", SetsKt.setOf(new String[]{"house", "apartment", "tower", "temple", "church",
                        "mosque", "palace", "castle", "monument", "skyscraper", "shopping_mall", "hotel", "hospital",
                        "school", "university", "library", "museum", "cinema", "stadium", "office_building",
                        "traditional_building", "ruins"})),
                new Pair("city", SetsKt.setOf(new String[]{"street", "bridge", "skyscraper", "shopping_mall",
                        "office_building"})),
                new Pair("room", SetsKt.setOf(new String[]{"living_room", "bedroom", "kitchen", "bathroom", "office",
                        "classroom", "dining_room", "meeting_room", "corridor"})),
                new Pair("home_interior", SetsKt.setOf(new String[]{"living_room", "bedroom", "kitchen", "bathroom",
                        "dining_room", "balcony", "bed", "sofa", "table", "chair", "cabinet", "wardrobe",
                        "bookshelf", "mirror", "lamp", "television", "refrigerator", "washing_machine",
                        "air_conditioner", "fan", "toilet", "bathtub", "shower", "sink"})),
                new Pair("food", SetsKt.setOf(new String[]{"rice", "noodles", "dumplings", "hotpot", "barbecue",
                        "soup", "bread", "cake", "dessert", "ice_cream", "chocolate", "candy", "fruit", "apple",
                        "banana", "orange", "strawberry", "watermelon", "grape", "vegetable", "salad", "meat",
                        "beef", "pork", "chicken_food", "fish_food", "seafood", "egg", "breakfast", "coffee", "tea",
                        "milk", "beer", "wine"})),
                new Pair("fruit", SetsKt.setOf(new String[]{"apple", "banana", "orange", "strawberry", "watermelon",
                        "grape"})),
                new Pair("vegetable", SetsKt.setOf("salad")),
                new Pair("meat", SetsKt.setOf(new String[]{"beef", "pork", "chicken_food", "fish_food", "seafood"})),
                new Pair("document", documentChildren),
                new Pair("sports", SetsKt.setOf(new String[]{"running", "swimming", "cycling", "football",
                        "basketball", "athlete"})),
                new Pair("travel", SetsKt.setOf(new String[]{"camping", "hiking", "cycling"}))
        });

        // Every occupation here is also a child of person, and every document type here is also in
        // documentLabels.
        personOrDocumentLabels = SetsKt.setOf(new String[]{"student", "teacher", "doctor", "nurse", "police", "worker",
                "chef", "athlete", "singer", "dancer", "id_card", "bank_card", "passport", "certificate", "contract",
                "medical_report", "invoice", "delivery_label"});
    }
}
