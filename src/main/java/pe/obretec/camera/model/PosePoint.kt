/*
 * Pairs a pose keypoint kind with its position as a Point01.
 */
package pe.obretec.camera.model

data class PosePoint(val kind: PoseKeyPoint, val point: Point01)
