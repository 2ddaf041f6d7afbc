// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, not served here) and
// for the device's camera: a camera whose sensor sees the picture file named by the system property
// "camera" (the phone's -Dcamera). With no picture named there is no camera. While bound it hands that
// picture, cropped at its centre by the zoom, to the preview and, as RGBA frames scaled to fit CameraX's
// default analysis size (640×480), to the analyzer at a steady rate; takePicture writes the current frame
// as a JPEG.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ProcessCameraProvider private constructor() {
    private var bound: StandInCamera? = null

    fun hasCamera(selector: CameraSelector): Boolean = sensorPicture() != null

    /** The camera runs until unbindAll; [lifecycleOwner] is not watched. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        unbindAll()
        val picture = sensorPicture() ?: throw IllegalArgumentException("No available camera can be found")
        return StandInCamera(picture, selector.front, useCases.toList()).also { bound = it }
    }

    fun unbindAll() {
        bound?.stop()
        bound = null
    }

    companion object {
        const val FRAME_INTERVAL_MS = 200L
        private const val MAX_SIDE = 960
        private const val ANALYSIS_WIDTH = 640f
        private const val ANALYSIS_HEIGHT = 480f

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = ProcessCameraProvider()

        private fun sensorPicture(): File? =
            System.getProperty("camera")?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }

        private fun decode(file: File): Bitmap {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
            return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IllegalArgumentException("camera picture is not an image: $file")
        }
    }

    private class StandInCamera(picture: File, private val front: Boolean, useCases: List<UseCase>) : Camera {
        private val sensor = decode(picture)
        private val preview = useCases.filterIsInstance<Preview>().firstOrNull()
        private val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        private val capture = useCases.filterIsInstance<ImageCapture>().firstOrNull()
        private val clock: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        private val analyzing = AtomicBoolean(false)
        private val zoom = MutableLiveData<ZoomState>(Zoom(1f))
        @Volatile var torch = false

        init {
            capture?.shooter = { out -> frame().compress(Bitmap.CompressFormat.JPEG, 95, out) }
            clock.scheduleAtFixedRate(::tick, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
        }

        /** What the sensor sees now: the centre 1/zoom of the picture. */
        fun frame(): Bitmap {
            val z = zoom.value?.zoomRatio ?: 1f
            if (z <= 1f) return sensor.copy(Bitmap.Config.ARGB_8888, false)
            val w = max(1, (sensor.width / z).roundToInt())
            val h = max(1, (sensor.height / z).roundToInt())
            return Bitmap.createBitmap(sensor, (sensor.width - w) / 2, (sensor.height - h) / 2, w, h)
        }

        /** What the analyzer gets: [f] scaled to fit 640×480, as CameraX analyzes by default. */
        private fun analysisFrame(f: Bitmap): Bitmap {
            val s = min(ANALYSIS_WIDTH / f.width, ANALYSIS_HEIGHT / f.height)
            val w = max(1, (f.width * s).roundToInt())
            val h = max(1, (f.height * s).roundToInt())
            return Bitmap.createScaledBitmap(f, w, h, true)
        }

        private fun tick() {
            runCatching {
                val now = android.os.SystemClock.elapsedRealtimeNanos()
                val current = frame()
                preview?.surfaceProvider?.onSurfaceRequested(current, front)
                val executor = analysis?.executor
                val analyzer = analysis?.analyzer
                // Keep only the latest: no new frame while the analyzer still holds one.
                if (executor != null && analyzer != null && analyzing.compareAndSet(false, true)) {
                    val proxy = Proxy(analysisFrame(current), now) { analyzing.set(false) }
                    runCatching { executor.execute { analyzer.analyze(proxy) } }.onFailure { analyzing.set(false) }
                }
            }
        }

        fun stop() {
            clock.shutdownNow()
            capture?.shooter = null
        }

        override val cameraControl = object : CameraControl {
            override fun enableTorch(torch: Boolean) {
                this@StandInCamera.torch = torch
            }

            override fun setZoomRatio(ratio: Float) {
                zoom.value = Zoom(ratio.coerceIn(MIN_ZOOM, MAX_ZOOM))
            }
        }

        override val cameraInfo = object : CameraInfo {
            override val zoomState = zoom
        }
    }

    private class Zoom(override val zoomRatio: Float) : ZoomState {
        override val minZoomRatio = MIN_ZOOM
        override val maxZoomRatio = MAX_ZOOM
    }

    private class Proxy(private val bitmap: Bitmap, time: Long, private val onClose: () -> Unit) : ImageProxy {
        private val closed = AtomicBoolean(false)
        override val imageInfo = object : ImageInfo {
            override val timestamp = time
            override val rotationDegrees = 0
        }

        override fun toBitmap() = bitmap
        override fun close() {
            if (closed.compareAndSet(false, true)) onClose()
        }
    }
}

private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 4f
