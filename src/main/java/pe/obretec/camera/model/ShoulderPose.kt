/*
 * Immutable pair of shoulder points with their angle and width.
 */
package pe.obretec.camera.model

data class ShoulderPose(
    val left: Point01,
    val right: Point01,
    val angleDeg: Float,
    val width: Float
)
