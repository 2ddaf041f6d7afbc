package pe.obretec.camera.post

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import pe.obretec.camera.model.RectF01
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Decoding, straightening and cropping of a picked photo; every step returns a new bitmap. */
object PostProcessor {

    /** Decodes [uri] so that its longer side is at most [maxSide]; null when it is not an image. */
    fun decode(context: Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: return null
        val scale = maxSide.toFloat() / max(decoded.width, decoded.height)
        if (scale >= 1f) return decoded
        val scaled = Bitmap.createScaledBitmap(
            decoded, max(1, (decoded.width * scale).roundToInt()), max(1, (decoded.height * scale).roundToInt()), true,
        )
        if (scaled !== decoded) decoded.recycle()
        scaled
    }.getOrNull()

    /** Decodes [uri] at its full size; null when it is not an image or does not fit in memory. */
    fun decodeFull(context: Context, uri: Uri): Bitmap? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    /**
     * Turns [src] by [degrees] (clockwise on screen) onto a canvas that holds the whole turned photo;
     * the corners outside it stay black. 0 returns [src] itself.
     */
    fun rotate(src: Bitmap, degrees: Float): Bitmap {
        if (abs(degrees) < 0.01f) return src
        val m = Matrix().apply { setRotate(degrees) }
        val rad = Math.toRadians(abs(degrees).toDouble())
        val w = (src.width * cos(rad) + src.height * sin(rad)).roundToInt()
        val h = (src.width * sin(rad) + src.height * cos(rad)).roundToInt()
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(android.graphics.Color.BLACK)
        canvas.translate(w / 2f, h / 2f)
        canvas.concat(m)
        canvas.drawBitmap(src, -src.width / 2f, -src.height / 2f, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /** Cuts the normalized [crop] out of [src]. */
    fun crop(src: Bitmap, crop: RectF01): Bitmap {
        val r = crop.clampToUnit()
        val left = (r.left * src.width).roundToInt().coerceIn(0, src.width - 1)
        val top = (r.top * src.height).roundToInt().coerceIn(0, src.height - 1)
        val width = (r.width * src.width).roundToInt().coerceIn(1, src.width - left)
        val height = (r.height * src.height).roundToInt().coerceIn(1, src.height - top)
        if (left == 0 && top == 0 && width == src.width && height == src.height) return src
        return Bitmap.createBitmap(src, left, top, width, height)
    }

    /**
     * The crop, normalized to a [width] × [height] image that was turned by [rotation] degrees: the
     * largest rectangle of [ratio] (width / height, null for the photo's own) inside the turned photo,
     * placed so that the subject's centre sits on the [rule]'s line nearest to it; centred when
     * [hasSubject] is false.
     */
    fun computeCrop(
        subject: RectF01?,
        hasSubject: Boolean,
        rule: CropRule,
        ratio: Float?,
        width: Int,
        height: Int,
        rotation: Float,
    ): RectF01 {
        if (width <= 0 || height <= 0) return RectF01.FULL
        // The photo before turning: the canvas is w = W cos + H sin, h = W sin + H cos.
        val rad = Math.toRadians(abs(rotation).toDouble())
        val c = cos(rad)
        val s = sin(rad)
        val det = c * c - s * s
        val photoW = if (det > 1e-3) (width * c - height * s) / det else width.toDouble()
        val photoH = if (det > 1e-3) (height * c - width * s) / det else height.toDouble()
        // The largest upright rectangle of the photo's aspect inside the turned photo, centred.
        val photoRatio = photoW / photoH
        val validH = min(photoW / (photoRatio * c + s), photoH / (photoRatio * s + c))
        val validW = validH * photoRatio
        val validLeft = (width - validW) / 2.0
        val validTop = (height - validH) / 2.0
        // The crop fills the valid area along one side.
        val r = (ratio ?: photoRatio.toFloat()).toDouble()
        val cropW = min(validW, validH * r)
        val cropH = cropW / r
        val cx = (if (hasSubject && subject != null) subject.centerX else 0.5f) * width.toDouble()
        val cy = (if (hasSubject && subject != null) subject.centerY else 0.5f) * height.toDouble()
        val placed = if (hasSubject && subject != null) rule else CropRule.CENTER
        val left = (cx - cropW * place(cx, validLeft, validW, placed)).coerceIn(validLeft, max(validLeft, validLeft + validW - cropW))
        val top = (cy - cropH * place(cy, validTop, validH, placed)).coerceIn(validTop, max(validTop, validTop + validH - cropH))
        return RectF01(
            (left / width).toFloat(), (top / height).toFloat(),
            ((left + cropW) / width).toFloat(), ((top + cropH) / height).toFloat(),
        ).clampToUnit()
    }

    // The rule's line on the side of the valid area that the subject is on.
    private fun place(at: Double, start: Double, size: Double, rule: CropRule): Double =
        if (at - start < size / 2) rule.fraction.toDouble() else 1.0 - rule.fraction
}
