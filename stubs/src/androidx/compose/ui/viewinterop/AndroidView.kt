// Stand-in for Compose UI for Android's AndroidView: the desktop renderer cannot host an Android View,
// so the view is laid out at the composable's size and drawn into a bitmap that Compose shows. A view
// whose picture changes outside Compose (the camera preview) calls AndroidViewRedraw.request().
package androidx.compose.ui.viewinterop

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext

object AndroidViewRedraw {
    internal val tick = mutableIntStateOf(0)

    fun request() {
        tick.intValue++
    }
}

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    update(view)
    Canvas(modifier) {
        AndroidViewRedraw.tick.intValue
        val w = size.width.toInt()
        val h = size.height.toInt()
        if (w <= 0 || h <= 0) return@Canvas
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        drawImage(bitmap.asImageBitmap())
        bitmap.recycle()
    }
}
