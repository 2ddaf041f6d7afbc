/*
 * Holds a detected body pose: a box, shoulder and hip tilt in degrees, landmark count,
 * full-visibility flag, and nullable shoulder and hip points.
 */
package pe.obretec.camera.model

data class BodyPose(
    val box: RectF01,
    val shoulderTiltDeg: Float,
    val hipTiltDeg: Float,
    val landmarkCount: Int,
    val fullVisible: Boolean,
    val leftShoulder: Point01?,
    val rightShoulder: Point01?,
    val leftHip: Point01?,
    val rightHip: Point01?,
)
