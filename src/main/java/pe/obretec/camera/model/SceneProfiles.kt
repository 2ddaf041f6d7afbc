/*
 * Builds nine fixed scene profiles once, when the object is first used, and never changes them
 * afterwards. Each profile bundles a target subject area, a match threshold, a level tolerance in
 * degrees, a minimum subject confidence, an ordered list of preferred composition rules and a
 * weight for each sub-score. Every weight map starts from the shared defaults and replaces only
 * the entries a scene names, using map plus, where the right-hand map's value wins. The profiles
 * are collected in `all` and indexed by scene kind for lookup through `of`.
 */
package pe.obretec.camera.model

object SceneProfiles {

    /**
     * Has one entry for each of the nine SubScore values, and they sum to 1.00. Each merged
     * profile map therefore contains every SubScore key. Nothing here rescales the merged weights
     * after the overrides are applied.
     */
    private val defaultWeights: Map<SubScore, Float> = mapOf(
        SubScore.PLACEMENT to 0.16f,
        SubScore.BALANCE to 0.12f,
        SubScore.COMPLETENESS to 0.12f,
        SubScore.CLUTTER to 0.12f,
        SubScore.LEVEL to 0.10f,
        SubScore.NEGATIVE_SPACE to 0.08f,
        SubScore.LIGHT to 0.12f,
        SubScore.HIERARCHY to 0.10f,
        SubScore.AESTHETICS to 0.08f
    )

    /**
     * Merge example: the merged map has PLACEMENT at 0.18 from the override, while BALANCE keeps
     * its default of 0.12.
     */
    val PORTRAIT = SceneProfile(
        scene = SceneKind.PORTRAIT,
        idealSubjectArea = 0.28f,
        matchThreshold = 0.84f,
        levelToleranceDeg = 8f,
        minSubjectConfidence = 0.25f,
        preferredRules = listOf(CompositionRule.RULE_OF_THIRDS, CompositionRule.CENTER, CompositionRule.GOLDEN_RATIO),
        weights = defaultWeights + mapOf(
            SubScore.PLACEMENT to 0.18f,
            SubScore.COMPLETENESS to 0.13f,
            SubScore.HIERARCHY to 0.12f,
            SubScore.LIGHT to 0.13f,
            SubScore.NEGATIVE_SPACE to 0.05f,
            SubScore.CLUTTER to 0.10f
        )
    )

    /**
     * Raises BALANCE from the default 0.12 to 0.16. This is the largest single change in this
     * profile.
     */
    val GROUP = SceneProfile(
        scene = SceneKind.GROUP,
        idealSubjectArea = 0.34f,
        matchThreshold = 0.85f,
        levelToleranceDeg = 5f,
        minSubjectConfidence = 0.25f,
        preferredRules = listOf(CompositionRule.RULE_OF_THIRDS, CompositionRule.CENTER, CompositionRule.FOREGROUND_BACKGROUND),
        weights = defaultWeights + mapOf(
            SubScore.BALANCE to 0.16f,
            SubScore.PLACEMENT to 0.17f,
            SubScore.HIERARCHY to 0.13f,
            SubScore.COMPLETENESS to 0.13f,
            SubScore.NEGATIVE_SPACE to 0.05f
        )
    )

    /**
     * Has the smallest idealSubjectArea, 0.16. LEVEL is nearly doubled, from 0.10 to 0.19, and
     * levelToleranceDeg drops to 1.5.
     */
    val LANDSCAPE = SceneProfile(
        scene = SceneKind.LANDSCAPE,
        idealSubjectArea = 0.16f,
        matchThreshold = 0.82f,
        levelToleranceDeg = 1.5f,
        minSubjectConfidence = 0.10f,
        preferredRules = listOf(CompositionRule.RULE_OF_THIRDS, CompositionRule.LEADING_LINE, CompositionRule.NEGATIVE_SPACE, CompositionRule.SYMMETRY, CompositionRule.GOLDEN_RATIO),
        weights = defaultWeights + mapOf(
            SubScore.LEVEL to 0.19f,
            SubScore.NEGATIVE_SPACE to 0.14f,
            SubScore.BALANCE to 0.13f,
            SubScore.PLACEMENT to 0.13f,
            SubScore.HIERARCHY to 0.08f
        )
    )

    /**
     * Has the tightest levelToleranceDeg, 1, and the largest LEVEL weight, 0.21, of all the
     * profiles.
     */
    val ARCHITECTURE = SceneProfile(
        scene = SceneKind.ARCHITECTURE,
        idealSubjectArea = 0.22f,
        matchThreshold = 0.84f,
        levelToleranceDeg = 1f,
        minSubjectConfidence = 0.15f,
        preferredRules = listOf(CompositionRule.ARCHITECTURAL_PERSPECTIVE, CompositionRule.SYMMETRY, CompositionRule.LEADING_LINE, CompositionRule.CENTER, CompositionRule.RULE_OF_THIRDS),
        weights = defaultWeights + mapOf(
            SubScore.LEVEL to 0.21f,
            SubScore.BALANCE to 0.14f,
            SubScore.PLACEMENT to 0.14f,
            SubScore.CLUTTER to 0.11f,
            SubScore.NEGATIVE_SPACE to 0.04f
        )
    )

    val FOOD = SceneProfile(
        scene = SceneKind.FOOD,
        idealSubjectArea = 0.34f,
        matchThreshold = 0.81f,
        levelToleranceDeg = 12f,
        minSubjectConfidence = 0.15f,
        preferredRules = listOf(CompositionRule.CENTER, CompositionRule.RULE_OF_THIRDS, CompositionRule.GOLDEN_RATIO),
        weights = defaultWeights + mapOf(
            SubScore.HIERARCHY to 0.16f,
            SubScore.AESTHETICS to 0.14f,
            SubScore.LIGHT to 0.14f,
            SubScore.PLACEMENT to 0.14f,
            SubScore.NEGATIVE_SPACE to 0.06f
        )
    )

    val PETS = SceneProfile(
        scene = SceneKind.PETS,
        idealSubjectArea = 0.26f,
        matchThreshold = 0.82f,
        levelToleranceDeg = 9f,
        minSubjectConfidence = 0.20f,
        preferredRules = listOf(CompositionRule.RULE_OF_THIRDS, CompositionRule.CENTER, CompositionRule.GOLDEN_RATIO),
        weights = defaultWeights + mapOf(
            SubScore.PLACEMENT to 0.17f,
            SubScore.HIERARCHY to 0.14f,
            SubScore.LIGHT to 0.13f,
            SubScore.COMPLETENESS to 0.13f,
            SubScore.NEGATIVE_SPACE to 0.05f
        )
    )

    /**
     * Has the highest matchThreshold, 0.86. Its CLUTTER weight of 0.15 is the largest CLUTTER
     * value of any profile.
     */
    val PRODUCT = SceneProfile(
        scene = SceneKind.PRODUCT,
        idealSubjectArea = 0.30f,
        matchThreshold = 0.86f,
        levelToleranceDeg = 2f,
        minSubjectConfidence = 0.18f,
        preferredRules = listOf(CompositionRule.CENTER, CompositionRule.SYMMETRY, CompositionRule.NEGATIVE_SPACE, CompositionRule.RULE_OF_THIRDS),
        weights = defaultWeights + mapOf(
            SubScore.COMPLETENESS to 0.16f,
            SubScore.HIERARCHY to 0.16f,
            SubScore.CLUTTER to 0.15f,
            SubScore.LIGHT to 0.13f,
            SubScore.PLACEMENT to 0.13f
        )
    )

    /**
     * Has the lowest matchThreshold, 0.78. LIGHT is doubled from 0.12 to 0.24, the heaviest single
     * weight in any profile.
     */
    val NIGHT = SceneProfile(
        scene = SceneKind.NIGHT,
        idealSubjectArea = 0.20f,
        matchThreshold = 0.78f,
        levelToleranceDeg = 3f,
        minSubjectConfidence = 0.12f,
        preferredRules = listOf(CompositionRule.RULE_OF_THIRDS, CompositionRule.CENTER, CompositionRule.LEADING_LINE, CompositionRule.NEGATIVE_SPACE),
        weights = defaultWeights + mapOf(
            SubScore.LIGHT to 0.24f,
            SubScore.HIERARCHY to 0.12f,
            SubScore.CLUTTER to 0.11f,
            SubScore.PLACEMENT to 0.14f,
            SubScore.AESTHETICS to 0.09f
        )
    )

    /**
     * Has the largest idealSubjectArea, 0.55, against at most 0.34 elsewhere. AESTHETICS rises
     * from 0.08 to 0.20.
     */
    val ARTWORK = SceneProfile(
        scene = SceneKind.ARTWORK,
        idealSubjectArea = 0.55f,
        matchThreshold = 0.82f,
        levelToleranceDeg = 1.5f,
        minSubjectConfidence = 0.10f,
        preferredRules = listOf(CompositionRule.CENTER, CompositionRule.FRAME_IN_FRAME, CompositionRule.SYMMETRY),
        weights = defaultWeights + mapOf(
            SubScore.AESTHETICS to 0.20f,
            SubScore.BALANCE to 0.14f,
            SubScore.COMPLETENESS to 0.13f,
            SubScore.PLACEMENT to 0.12f,
            SubScore.NEGATIVE_SPACE to 0.06f
        )
    )

    /**
     * Callers that iterate the profiles get them in this list order.
     */
    val all: List<SceneProfile> = listOf(PORTRAIT, GROUP, LANDSCAPE, ARCHITECTURE, FOOD, PETS, PRODUCT, NIGHT, ARTWORK)
    /**
     * associateBy keeps the last profile for a repeated scene. Every scene in `all` is distinct,
     * so each key maps to exactly one profile.
     */
    private val byScene: Map<SceneKind, SceneProfile> = all.associateBy { it.scene }
    /**
     * getValue throws NoSuchElementException for a SceneKind that has no profile in `all`, instead
     * of returning null.
     */
    fun of(scene: SceneKind): SceneProfile = byScene.getValue(scene)
}
