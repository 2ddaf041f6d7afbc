package pe.obretec.camera.model

/** Best-scene decision with confidence and per-scene scores. */
data class SceneDecision(
    val scene: SceneKind,
    val confidence: Float,
    val scores: Map<SceneKind, Float>,
    val reasons: List<String>,
)
