/*
 * Holds a segment's two endpoints and gives its length as the Euclidean distance between them.
 */
package pe.obretec.camera.model

data class Line01(val x1: Float, val y1: Float, val x2: Float, val y2: Float) {
    fun length(): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }
}
