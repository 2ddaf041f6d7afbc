/*
 * A 2D point; distanceTo returns the straight-line Euclidean distance to another point.
 */
package pe.obretec.camera.model

data class Point01(val x: Float, val y: Float) {
    fun distanceTo(o: Point01): Float {
        val dx = x - o.x
        val dy = y - o.y
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }
}
