/*
 * Represents a rectangle in frame-relative unit coordinates and derives its size, centre and area
 * on demand. Every operation returns a new instance. expandBy and union clamp into the unit
 * square, while intersect collapses a non-overlap to zero size, which iou detects through isValid.
 */
package pe.obretec.camera.model

import kotlin.math.max
import kotlin.math.min

/**
 * Axis-aligned rectangle in unit coordinates (0..1) of the frame.
 */
data class RectF01(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    /**
     * Negative spans from an inverted rect read as zero, so area never goes negative.
     */
    val width: Float get() = (right - left).coerceAtLeast(0f)
    val height: Float get() = (bottom - top).coerceAtLeast(0f)
    val centerX: Float get() = (left + right) * 0.5f
    val centerY: Float get() = (top + bottom) * 0.5f
    val area: Float get() = width * height

    fun isValid(): Boolean = width > 1e-4f && height > 1e-4f

    fun clampToUnit(): RectF01 {
        return RectF01(
            left.coerceIn(0f, 1f),
            top.coerceIn(0f, 1f),
            right.coerceIn(0f, 1f),
            bottom.coerceIn(0f, 1f)
        )
    }

    fun expandBy(fraction: Float): RectF01 {
        // Each side moves by the fraction, so 0.1 on a 0.5-wide rect adds 0.05 per side, giving
        // 0.6 before clamping.
        val dx = width * fraction
        val dy = height * fraction
        return RectF01(left - dx, top - dy, right + dx, bottom + dy).clampToUnit()
    }

    fun intersect(other: RectF01): RectF01 {
        val l = max(left, other.left)
        val t = max(top, other.top)
        val r = min(right, other.right)
        val b = min(bottom, other.bottom)
        // Disjoint inputs give r<l, and max pins right to left, yielding zero width.
        return RectF01(l, t, max(l, r), max(t, b))
    }

    fun union(other: RectF01): RectF01 {
        return RectF01(
            min(left, other.left),
            min(top, other.top),
            max(right, other.right),
            max(bottom, other.bottom)
        ).clampToUnit()
    }

    fun iou(other: RectF01): Float {
        val i = intersect(other)
        if (!i.isValid()) return 0f
        val inter = i.area
        val union = area + other.area - inter
        return if (union <= 1e-5f) 0f else inter / union
    }

    /** How closely this rect touches the frame border: 1 when touching, 0 when at least 0.02 away. */
    fun borderTouch(): Float {
        // Smallest gap to any edge: left=0.01 gives 1-0.5=0.5, and a rect past the border gives
        // negative m, clamped to 1.
        val m = min(min(left, top), min(1f - right, 1f - bottom))
        // Map so that m=0 (touching border) yields 1.0, m>=0.02 yields 0.
        return (1f - (m / 0.02f)).coerceIn(0f, 1f)
    }

    companion object {
        val FULL = RectF01(0f, 0f, 1f, 1f)
    }
}
