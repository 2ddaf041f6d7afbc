// Stand-in for the device's screen capture: Robolectric shadows (registered in robolectric.properties,
// for the phone and the tests) of MediaProjectionManager, MediaProjection, VirtualDisplay and
// ImageReader. A granted consent gives a projection; its virtual display shows the picture file named
// by the system property "screen" (the phone's -Dscreen) and hands it, at the reader's size, to the
// ImageReader behind the display's surface as RGBA images at a steady rate.
package pe.obretec.camera.phone

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@Implements(MediaProjectionManager::class)
class ShadowProjectionManager {
    @Implementation
    fun createScreenCaptureIntent(): Intent = Intent().setComponent(
        ComponentName("com.android.systemui", "com.android.systemui.mediaprojection.MediaProjectionPermissionActivity"),
    )

    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? =
        if (resultCode == Activity.RESULT_OK && resultData != null) Shadow.newInstanceOf(MediaProjection::class.java) else null
}

@Implements(MediaProjection::class)
class ShadowProjection {
    private val callbacks = mutableListOf<Pair<MediaProjection.Callback, Handler?>>()
    private val displays = mutableListOf<VirtualDisplay>()

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        callbacks += callback to handler
    }

    /**
     * No callback has to be registered first here, unlike Android 14 and later, which throw when
     * createVirtualDisplay comes before registerCallback; width, height, dpi, flags and the
     * display callback are also ignored.
     */
    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay {
        val display = Shadow.newInstanceOf(VirtualDisplay::class.java)
        val reader = ShadowScreenReader.bySurface(surface)
        val picture = System.getProperty("screen")?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }
        if (reader != null && picture != null) {
            val frame = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture.path), reader.width, reader.height, true)
            Shadow.extract<ShadowDisplay>(display).feed = clock.scheduleAtFixedRate(
                { Shadow.extract<ShadowScreenReader>(reader).deliver(frame) }, 0, 200, TimeUnit.MILLISECONDS,
            )
        }
        displays += display
        return display
    }

    @Implementation
    fun stop() {
        displays.forEach { it.release() }
        displays.clear()
        callbacks.forEach { (callback, handler) -> if (handler != null) handler.post { callback.onStop() } else callback.onStop() }
        callbacks.clear()
    }

    companion object {
        private val clock = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "screen").apply { isDaemon = true } }
    }
}

@Implements(VirtualDisplay::class)
class ShadowDisplay {
    @Volatile var feed: ScheduledFuture<*>? = null

    @Implementation
    fun release() {
        feed?.cancel(false)
        feed = null
    }
}

@Implements(ImageReader::class)
class ShadowScreenReader {
    @RealObject private lateinit var real: ImageReader
    private var width = 0
    private var height = 0
    private val surface: Surface = Shadow.newInstanceOf(Surface::class.java)
    @Volatile private var latest: Bitmap? = null
    @Volatile private var listener: ImageReader.OnImageAvailableListener? = null
    @Volatile private var handler: Handler? = null
    @Volatile private var closed = false

    @Implementation fun getWidth() = width
    @Implementation fun getHeight() = height
    @Implementation fun getSurface(): Surface = surface

    @Implementation
    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener
        this.handler = handler
    }

    /**
     * There is no limit on images held at once and no check of maxImages here, unlike ImageReader,
     * which throws IllegalStateException once too many acquired images are still open.
     */
    @Implementation
    fun acquireLatestImage(): Image? = latest?.let { PictureImage(it) }.also { latest = null }

    @Implementation
    fun close() {
        closed = true
        listener = null
        readers.remove(surface)
    }

    fun deliver(frame: Bitmap) {
        if (closed) return
        latest = frame
        val l = listener ?: return
        handler?.post { l.onImageAvailable(real) } ?: l.onImageAvailable(real)
    }

    companion object {
        private val readers = java.util.concurrent.ConcurrentHashMap<Surface, ImageReader>()

        @JvmStatic
        @Implementation
        fun newInstance(width: Int, height: Int, format: Int, maxImages: Int): ImageReader {
            val reader = Shadow.newInstanceOf(ImageReader::class.java)
            val shadow = Shadow.extract<ShadowScreenReader>(reader)
            shadow.width = width
            shadow.height = height
            readers[shadow.surface] = reader
            return reader
        }

        fun bySurface(surface: Surface?): ImageReader? = surface?.let { readers[it] }
    }
}

/** One captured screen: a single RGBA plane. */
private class PictureImage(private val bitmap: Bitmap) : Image() {
    private val pixels = ByteBuffer.allocateDirect(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it); it.rewind() }
    private val plane = object : Plane() {
        override fun getRowStride() = bitmap.width * 4
        override fun getPixelStride() = 4
        override fun getBuffer(): ByteBuffer = pixels
    }

    override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
    override fun getWidth() = bitmap.width
    override fun getHeight() = bitmap.height
    /**
     * The timestamp is read anew on each call here, whereas an ImageReader image keeps the fixed
     * time of its frame.
     */
    override fun getTimestamp() = System.nanoTime()
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane)
    /**
     * Closing does nothing here, so the buffer stays readable afterwards, unlike
     * android.media.Image, whose planes throw after close.
     */
    override fun close() {}
}
