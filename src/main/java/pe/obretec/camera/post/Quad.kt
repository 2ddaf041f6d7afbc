/*
 * Models a four-corner quadrilateral whose corners go clockwise from top-left and are addressed by
 * index 0–3. FULL spans the unit square from (0,0) to (1,1).
 */
package pe.obretec.camera.post

import pe.obretec.camera.model.Point01

data class Quad(
    val topLeft: Point01,
    val topRight: Point01,
    val bottomRight: Point01,
    val bottomLeft: Point01,
) {
    /**
     * Index 3 and every other value, negatives included, yield bottomLeft, so no index throws.
     */
    fun corner(index: Int): Point01 =
        when (index) {
            0 -> topLeft
            1 -> topRight
            2 -> bottomRight
            else -> bottomLeft
        }

    /**
     * Returns a changed copy using the same index mapping as corner, so withCorner(i, p).corner(i)
     * is p.
     */
    fun withCorner(index: Int, point: Point01): Quad =
        when (index) {
            0 -> copy(topLeft = point)
            1 -> copy(topRight = point)
            2 -> copy(bottomRight = point)
            else -> copy(bottomLeft = point)
        }

    val points: List<Point01> get() = listOf(topLeft, topRight, bottomRight, bottomLeft)

    companion object {
        val FULL = Quad(
            Point01(0f, 0f),
            Point01(1f, 0f),
            Point01(1f, 1f),
            Point01(0f, 1f),
        )
    }
}
