/*
 * Maps image-classifier labels to scene kinds and turns a ranked list of label hints into weighted
 * per-kind scores. sceneFor normalizes a label and looks it up in LABEL_TO_SCENE, which is built
 * once from eight lower-cased label sets, then falls back to a whole-word pet keyword test. votes
 * calls sceneFor on the first three hints and sums rank-weighted confidences per kind. All lookup
 * data is read-only and built when the object is first used, so calls need no particular order.
 */
package pe.obretec.camera.engine.scene

import pe.obretec.camera.model.SceneKind
import pe.obretec.camera.model.SceneLabelHint

/**
 * ImageNet label → [SceneKind] map. Labels are trimmed and lower-cased on lookup so case
 * differences like "Yorkshire terrier" vs "Yorkshire Terrier" still match. Exact matches are
 * tried first; labels without an exact match fall back to a keyword check for pets.
 */
object SceneTaxonomy {
    /**
     * Returns null when neither the exact map nor the keyword test matches. For example, "Airedale
     * terrier" is in no set, but splitting gives ["airedale", "terrier"], and "terrier" is a
     * keyword, so the result is PETS.
     */
    fun sceneFor(label: String): SceneKind? {
        // This normalization must match the lower-casing applied to every set below, or exact
        // lookups would miss.
        val key = label.trim().lowercase()
        LABEL_TO_SCENE[key]?.let { return it }
        // "hotdog" and "dogsled" contain "dog" but are not pets.
        if (key == "hotdog" || key.contains("dogsled")) return null
        // Built on each call. The split on runs of non-letters also breaks on hyphens, digits and
        // non-ASCII letters, so a label like "toy-poodle" still yields the word "poodle".
        val petWords = listOf(
            "dog", "terrier", "retriever", "spaniel", "poodle", "shepherd", "husky", "malamute",
            "collie", "pug", "cat", "rabbit", "hamster", "parrot", "macaw", "cockatoo", "lorikeet",
            "turtle", "terrapin", "gecko", "lizard", "salamander",
        )
        // A keyword must be a whole word of the label, so "catamaran" is not a cat.
        return if (key.split(Regex("[^a-z]+")).any { it in petWords }) SceneKind.PETS else null
    }

    /**
     * Scores only the first three hints by list position. A hint whose label maps to no kind is
     * skipped but still uses up its rank, so no weight shifts to later hints. Per-kind sums are
     * not capped: if the top two hints are both PETS with scores 0.9 and 0.8, the total is 0.9 +
     * 0.45 × 0.8 = 1.26. The largest possible total for one kind is 1.65.
     */
    fun votes(labels: List<SceneLabelHint>): Map<SceneKind, Float> {
        if (labels.isEmpty()) return emptyMap()
        val tally = mutableMapOf<SceneKind, Float>()
        labels.take(3).forEachIndexed { i, hint ->
            val kind = sceneFor(hint.label) ?: return@forEachIndexed
            // The weights fall steeply so the top hint dominates. A top FOOD hint at 0.5 scores
            // 0.5, which beats a second-rank PRODUCT hint at 1.0, which scores 0.45.
            val w = when (i) {
                0 -> 1.00f
                1 -> 0.45f
                else -> 0.20f
            }
            // Clamping keeps an out-of-range score from adding more than its rank weight or
            // subtracting from a kind, so each contribution lies between 0 and w.
            val confidence = hint.score.coerceIn(0f, 1f)
            tally[kind] = (tally[kind] ?: 0f) + (w * confidence).coerceIn(0f, 1f)
        }
        // Kinds with no matching hint are absent rather than zero. An empty map results when none
        // of the top three labels matches.
        return tally
    }

    /**
     * Also covers wild animals such as wolves, foxes, bears and monkeys, all of which map to PETS.
     */
    private val PETS = setOf(
        // Fish and birds
        "goldfish", "hen", "ostrich", "peacock", "macaw", "sulphur-crested cockatoo",
        "lorikeet", "hummingbird", "flamingo", "king penguin", "albatross",
        // Dogs
        "Chihuahua", "Japanese spaniel", "Maltese dog", "Blenheim spaniel", "toy terrier",
        "beagle", "English foxhound", "Irish wolfhound", "otterhound", "Scottish deerhound",
        "Staffordshire bullterrier", "American Staffordshire terrier", "Bedlington terrier",
        "Border terrier", "Kerry blue terrier", "Irish terrier", "Norfolk terrier",
        "Norwich terrier", "Yorkshire terrier", "wire-haired fox terrier", "Lakeland terrier",
        "Sealyham terrier", "Australian terrier", "Scotch terrier", "Tibetan terrier",
        "silky terrier", "soft-coated wheaten terrier", "West Highland white terrier",
        "flat-coated retriever", "curly-coated retriever", "golden retriever",
        "Labrador retriever", "Chesapeake Bay retriever", "Brittany spaniel",
        "Welsh springer spaniel", "cocker spaniel", "Sussex spaniel", "Irish water spaniel",
        "Old English sheepdog", "Shetland sheepdog", "German shepherd", "Greater Swiss Mountain dog",
        "Bernese mountain dog", "French bulldog", "Eskimo dog", "malamute", "Siberian husky",
        "pug", "toy poodle", "miniature poodle", "standard poodle",
        // Wild canids
        "timber wolf", "white wolf", "red wolf", "African hunting dog", "red fox",
        "kit fox", "Arctic fox", "grey fox",
        // Cats
        "tabby", "tiger cat", "Persian cat", "Siamese cat", "Egyptian cat",
        // Other mammals
        "brown bear", "American black bear", "ice bear", "sloth bear",
        "wood rabbit", "hamster", "fox squirrel", "beaver", "guinea pig",
        "polecat", "otter", "proboscis monkey", "marmoset", "howler monkey",
        "spider monkey", "squirrel monkey", "Madagascar cat",
    ).map(String::lowercase).toSet()

    private val LANDSCAPE = setOf(
        "alp", "cliff", "coral reef", "geyser", "lakeside", "promontory",
        "sandbar", "seashore", "valley", "volcano", "daisy",
    ).map(String::lowercase).toSet()

    private val ARCHITECTURE = setOf(
        "altar", "bakery", "barbershop", "barn", "bell cote", "boathouse",
        "bookshop", "butcher shop", "castle", "church", "cinema", "dam",
        "dome", "fountain", "greenhouse", "grocery store", "library",
        "maypole", "megalith", "mobile home", "monastery", "mosque",
        "obelisk", "palace", "pier", "planetarium", "prison", "restaurant",
        "shoe shop", "steel arch bridge", "stupa", "sundial", "suspension bridge",
        "tile roof", "tobacco shop", "totem pole", "toyshop", "triumphal arch",
        "viaduct", "water tower", "yurt",
    ).map(String::lowercase).toSet()

    /**
     * Includes kitchenware and tableware such as plate, wok and teapot, so those objects score as
     * FOOD.
     */
    private val FOOD = setOf(
        "guacamole", "consomme", "hot pot", "trifle", "ice cream", "ice lolly",
        "French loaf", "bagel", "pretzel", "cheeseburger", "hotdog", "mashed potato",
        "head cabbage", "broccoli", "cauliflower", "zucchini", "spaghetti squash",
        "acorn squash", "butternut squash", "cucumber", "artichoke", "bell pepper",
        "cardoon", "mushroom", "strawberry", "orange", "lemon", "fig", "pineapple",
        "banana", "jackfruit", "custard apple", "pomegranate",
        "chocolate sauce", "dough", "meat loaf", "pizza", "potpie", "burrito",
        "red wine", "espresso", "cup", "eggnog",
        "plate", "soup bowl", "mixing bowl", "wooden spoon", "frying pan",
        "wok", "Dutch oven", "Crock Pot", "toaster", "waffle iron", "coffeepot",
        "teapot", "beer glass", "beer bottle", "wine bottle", "menu", "dining table",
        "confectionery",
    ).map(String::lowercase).toSet()

    /**
     * Eight of these labels also appear in PORTRAIT: face powder, lipstick, sunglasses, hair
     * slide, necklace, bolo tie, bow tie and Windsor tie. Because PRODUCT is added first, they map
     * to PRODUCT.
     */
    private val PRODUCT = setOf(
        "analog clock", "backpack", "Band Aid", "barometer", "binder", "binoculars",
        "bolo tie", "bottlecap", "bow tie", "can opener", "cassette", "cassette player",
        "CD player", "cellular telephone", "clog", "computer keyboard", "cowboy boot",
        "desktop computer", "digital clock", "digital watch", "electric fan",
        "envelope", "face powder", "hair slide", "hair spray", "hand blower",
        "hand-held computer", "hard disc", "home theater", "iPod", "joystick",
        "laptop", "lens cap", "lipstick", "lotion", "mitten", "monitor", "mouse",
        "mousetrap", "necklace", "notebook", "perfume", "photocopier", "pill bottle",
        "Polaroid camera", "pop bottle", "printer", "projector", "purse", "radio",
        "reflex camera", "remote control", "running shoe", "sandal", "scale",
        "sewing machine", "slide rule", "soap dispenser", "sock", "space heater",
        "stethoscope", "stopwatch", "sunglasses", "sunscreen", "syringe", "tape player",
        "television", "tripod", "typewriter keyboard", "umbrella", "vase", "wall clock",
        "wallet", "water bottle", "Windsor tie",
    ).map(String::lowercase).toSet()

    private val ARTWORK = setOf(
        "quilt", "velvet", "theater curtain", "comic book", "book jacket",
        "prayer rug", "mosaic", "stained glass",
    ).map(String::lowercase).toSet()

    /**
     * Only labels not already in PRODUCT reach PORTRAIT: wig, jersey, suit, kimono, abaya, gown,
     * lab coat, military uniform, bikini and swimming trunks.
     */
    private val PORTRAIT = setOf(
        "face powder", "lipstick", "sunglasses", "wig", "hair slide", "necklace",
        "bolo tie", "bow tie", "Windsor tie", "jersey", "suit", "kimono", "abaya",
        "gown", "lab coat", "military uniform", "bikini", "swimming trunks",
    ).map(String::lowercase).toSet()

    /**
     * "planetarium" is claimed first by ARCHITECTURE and "theater curtain" by ARTWORK, so only
     * spotlight, firework and candle map to NIGHT.
     */
    private val NIGHT = setOf(
        "planetarium", "spotlight", "theater curtain", "firework", "candle",
    ).map(String::lowercase).toSet()

    /**
     * This must stay declared after the sets. Object properties initialize in textual order, so
     * moving it above them would read sets that are not yet initialized while the map is built.
     */
    private val LABEL_TO_SCENE: Map<String, SceneKind> = buildMap {
        // First occurrence wins: a label listed in several sets keeps the kind of the
        // earliest set added below.
        fun addIfAbsent(set: Set<String>, kind: SceneKind) {
            for (label in set) if (label !in this) this[label] = kind
        }
        // The order of these calls is the priority order for labels that appear in more than one
        // set.
        addIfAbsent(PETS, SceneKind.PETS)
        addIfAbsent(LANDSCAPE, SceneKind.LANDSCAPE)
        addIfAbsent(ARCHITECTURE, SceneKind.ARCHITECTURE)
        addIfAbsent(FOOD, SceneKind.FOOD)
        addIfAbsent(PRODUCT, SceneKind.PRODUCT)
        addIfAbsent(ARTWORK, SceneKind.ARTWORK)
        addIfAbsent(PORTRAIT, SceneKind.PORTRAIT)
        addIfAbsent(NIGHT, SceneKind.NIGHT)
    }
}
