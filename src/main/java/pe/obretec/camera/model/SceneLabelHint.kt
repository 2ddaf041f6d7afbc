package pe.obretec.camera.model

/** Scene label hint with its score. */
data class SceneLabelHint(val label: String, val score: Float)
