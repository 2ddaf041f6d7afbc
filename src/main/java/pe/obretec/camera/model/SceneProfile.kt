package pe.obretec.camera.model

/**
 * Per-scene composition profile: ideal subject area, thresholds, preferred rules and sub-score weights.
 */
data class SceneProfile(
    val scene: SceneKind,
    val idealSubjectArea: Float,
    val matchThreshold: Float,
    val levelToleranceDeg: Float,
    val minSubjectConfidence: Float,
    val preferredRules: List<CompositionRule>,
    val weights: Map<SubScore, Float>,
)
