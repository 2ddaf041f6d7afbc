/*
 * Holds head orientation as yaw, pitch and roll in degrees, plus turn category, eye midpoint, chin
 * and confidence.
 */
package pe.obretec.camera.model

data class FacePose(
    val yawDeg: Float,
    val pitchDeg: Float,
    val rollDeg: Float,
    val turn: FaceTurn,
    val eyeMid: Point01,
    val chin: Point01,
    val confidence: Float,
)
