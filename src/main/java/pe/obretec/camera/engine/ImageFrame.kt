package pe.obretec.camera.engine

import android.graphics.Bitmap
import kotlin.math.max

/** One frame to analyse: width × height pixels, row-major, as 0xAARRGGBB ints. */
class ImageFrame(val width: Int, val height: Int, val argb: IntArray) {
    companion object {
        /** [bitmap] downscaled to 320px wide, as analysis takes it. */
        fun fromBitmap(bitmap: Bitmap): ImageFrame {
            val w = 320
            // The aspect ratio is kept at a width of 320, with the height floored at 32. Example:
            // 4000x3000 becomes 320x240, and 2000x100 becomes 320x32 instead of 16.
            val h = max((bitmap.height * (w.toFloat() / bitmap.width)).toInt(), 32)
            val small = Bitmap.createScaledBitmap(bitmap, w, h, true)
            val pixels = IntArray(w * h)
            small.getPixels(pixels, 0, w, 0, 0, w, h)
            // createScaledBitmap returns the source itself when the size already matches, and the caller's
            // bitmap must not be recycled here.
            if (small !== bitmap) small.recycle()
            return ImageFrame(w, h, pixels)
        }
    }
}
