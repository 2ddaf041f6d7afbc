/*
 * Pairs a hint kind with a Float strength for that hint.
 */
package pe.obretec.camera.model

data class GuidanceHint(val kind: HintKind, val strength: Float)
