// Stand-in for CameraX's PreviewView (androidx.camera:camera-view, not served here): shows each picture
// that the bound Preview hands it, filling the view with the centre kept, mirrored for the front lens as
// CameraX's PreviewView shows it.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.camera.core.Preview
import androidx.compose.ui.viewinterop.AndroidViewRedraw
import kotlin.math.max

class PreviewView(context: Context) : View(context) {
    @Volatile private var frame: Bitmap? = null
    @Volatile private var mirrored = false
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    val surfaceProvider = Preview.SurfaceProvider { bitmap, front ->
        frame = bitmap
        mirrored = front
        postInvalidate()
        AndroidViewRedraw.request()
    }

    override fun onDraw(canvas: Canvas) {
        val bmp = frame ?: return
        val scale = max(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
        val w = (bmp.width * scale).toInt()
        val h = (bmp.height * scale).toInt()
        val left = (width - w) / 2
        val top = (height - h) / 2
        if (mirrored) canvas.scale(-1f, 1f, width / 2f, 0f)
        canvas.drawBitmap(bmp, null, Rect(left, top, left + w, top + h), paint)
    }
}
