package pe.obretec.camera.post

import android.graphics.Bitmap
import pe.obretec.camera.model.Point01
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/** Perspective correction: the four-corner [Quad] is stretched onto an upright rectangle. */
object Perspective {

    /** A quad is usable when it is convex, not crossed, and covers at least 2% of the frame. */
    fun isValid(quad: Quad): Boolean {
        val p = quad.points
        if (p.any { it.x !in 0f..1f || it.y !in 0f..1f }) return false
        var sign = 0
        for (i in 0 until 4) {
            val a = p[i]
            val b = p[(i + 1) % 4]
            val c = p[(i + 2) % 4]
            val cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
            if (abs(cross) < 1e-6f) return false
            val s = if (cross > 0) 1 else -1
            if (sign != 0 && s != sign) return false
            sign = s
        }
        var area = 0f
        for (i in 0 until 4) area += p[i].x * p[(i + 1) % 4].y - p[(i + 1) % 4].x * p[i].y
        return abs(area) / 2f >= 0.02f
    }

    fun isIdentity(quad: Quad): Boolean =
        quad.points.zip(Quad.FULL.points).all { (a, b) -> abs(a.x - b.x) < 1e-3f && abs(a.y - b.y) < 1e-3f }

    fun moveCorner(quad: Quad, index: Int, x: Float, y: Float): Quad = quad.withCorner(index, Point01(x, y))

    /** Output of the warp for a preview: as [outputSizeFull], never larger than the source's longer side. */
    fun outputSize(quad: Quad, width: Int, height: Int): Pair<Int, Int> {
        val (w, h) = outputSizeFull(quad, width, height)
        val scale = minOf(1f, max(width, height).toFloat() / max(w, h))
        return max(1, (w * scale).roundToInt()) to max(1, (h * scale).roundToInt())
    }

    /** Output of the warp: the mean lengths of the quad's opposite edges, in source pixels. */
    fun outputSizeFull(quad: Quad, width: Int, height: Int): Pair<Int, Int> {
        fun len(a: Point01, b: Point01) = hypot((a.x - b.x) * width, (a.y - b.y) * height)
        val w = (len(quad.topLeft, quad.topRight) + len(quad.bottomLeft, quad.bottomRight)) / 2f
        val h = (len(quad.topLeft, quad.bottomLeft) + len(quad.topRight, quad.bottomRight)) / 2f
        return max(1, w.roundToInt()) to max(1, h.roundToInt())
    }

    /** Maps [quad] of [src] onto an [outWidth] × [outHeight] bitmap; null for an invalid quad or size. */
    fun warp(src: Bitmap, quad: Quad, outWidth: Int, outHeight: Int): Bitmap? {
        if (!isValid(quad) || outWidth <= 0 || outHeight <= 0) return null
        val sw = src.width
        val sh = src.height
        val pixels = IntArray(sw * sh)
        src.getPixels(pixels, 0, sw, 0, 0, sw, sh)
        // Unit square to quad (projective), in source pixels.
        val x0 = quad.topLeft.x * sw; val y0 = quad.topLeft.y * sh
        val x1 = quad.topRight.x * sw; val y1 = quad.topRight.y * sh
        val x2 = quad.bottomRight.x * sw; val y2 = quad.bottomRight.y * sh
        val x3 = quad.bottomLeft.x * sw; val y3 = quad.bottomLeft.y * sh
        val dx1 = x1 - x2; val dx2 = x3 - x2; val dx3 = x0 - x1 + x2 - x3
        val dy1 = y1 - y2; val dy2 = y3 - y2; val dy3 = y0 - y1 + y2 - y3
        val det = dx1 * dy2 - dx2 * dy1
        val g = if (abs(det) < 1e-9f) 0f else (dx3 * dy2 - dx2 * dy3) / det
        val h = if (abs(det) < 1e-9f) 0f else (dx1 * dy3 - dx3 * dy1) / det
        val a = x1 - x0 + g * x1; val b = x3 - x0 + h * x3
        val d = y1 - y0 + g * y1; val e = y3 - y0 + h * y3
        val out = IntArray(outWidth * outHeight)
        for (oy in 0 until outHeight) {
            val v = (oy + 0.5f) / outHeight
            for (ox in 0 until outWidth) {
                val u = (ox + 0.5f) / outWidth
                val w = g * u + h * v + 1f
                val sx = (a * u + b * v + x0) / w - 0.5f
                val sy = (d * u + e * v + y0) / w - 0.5f
                out[oy * outWidth + ox] = sample(pixels, sw, sh, sx, sy)
            }
        }
        return Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888)
    }

    // Bilinear sample, edges clamped.
    private fun sample(px: IntArray, w: Int, h: Int, x: Float, y: Float): Int {
        val fx = x.coerceIn(0f, (w - 1).toFloat())
        val fy = y.coerceIn(0f, (h - 1).toFloat())
        val ix = floor(fx).toInt().coerceAtMost(w - 2).coerceAtLeast(0)
        val iy = floor(fy).toInt().coerceAtMost(h - 2).coerceAtLeast(0)
        val tx = (fx - ix).coerceIn(0f, 1f)
        val ty = (fy - iy).coerceIn(0f, 1f)
        val i00 = iy * w + ix
        val i10 = if (w > 1) i00 + 1 else i00
        val i01 = if (h > 1) i00 + w else i00
        val i11 = if (w > 1) i01 + 1 else i01
        var result = 0
        for (shift in intArrayOf(24, 16, 8, 0)) {
            val top = (px[i00] ushr shift and 0xFF) * (1 - tx) + (px[i10] ushr shift and 0xFF) * tx
            val bottom = (px[i01] ushr shift and 0xFF) * (1 - tx) + (px[i11] ushr shift and 0xFF) * tx
            result = result or ((top * (1 - ty) + bottom * ty).roundToInt().coerceIn(0, 255) shl shift)
        }
        return result
    }
}
