// Stand-in for MediaPipe's framework image classes (MPImage, BitmapImageBuilder, ByteBufferExtractor, in
// com.google.mediapipe:tasks-vision, not served here), the members that OnDeviceModels calls. No task
// runs here, so no mask ever reaches extract, which throws UnsupportedOperationException if it does.

package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.io.Closeable
import java.nio.ByteBuffer

open class MPImage internal constructor(val width: Int, val height: Int) : Closeable {
    override fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap.width, bitmap.height)
}

object ByteBufferExtractor {
    @JvmStatic
    fun extract(image: MPImage): ByteBuffer = throw UnsupportedOperationException("MediaPipe is not available")
}
