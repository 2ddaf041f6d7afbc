package pe.obretec.camera.model

/** Problema evaluado por separado, con su lado. */
data class PoseIssueAt(val issue: PoseIssue, val edge: CutEdge, val position: Float)
