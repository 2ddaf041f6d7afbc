// Stand-in for CameraX core (androidx.camera:camera-core, not served here), the members CameraScreen
// calls. The device's camera is played by StandInCamera in camera-lifecycle's stand-in.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import java.io.OutputStream
import java.util.concurrent.Executor

class CameraSelector private constructor(internal val front: Boolean) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(false)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(true)
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    /**
     * Here the provider receives finished bitmaps and the lens side, unlike CameraX, where it gets
     * a SurfaceRequest to supply a Surface for.
     */
    fun interface SurfaceProvider {
        /** Receives each picture that the preview shows, and whether it comes from the front lens. */
        fun onSurfaceRequested(frame: Bitmap, front: Boolean)
    }

    @Volatile var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

interface ImageInfo {
    val timestamp: Long
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile var executor: Executor? = null
        private set
    @Volatile var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
        executor = null
    }

    class Builder {
        /**
         * The argument is ignored here, unlike CameraX, which applies it to the analysis stream.
         */
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}

class ImageCaptureException(imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    /** Set by the camera this use case is bound to. */
    @Volatile internal var shooter: ((OutputStream) -> Unit)? = null

    class OutputFileOptions private constructor(val outputStream: OutputStream) {
        class Builder(private val outputStream: OutputStream) {
            fun build() = OutputFileOptions(outputStream)
        }
    }

    class OutputFileResults

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val shoot = shooter
        executor.execute {
            try {
                if (shoot == null) throw IllegalStateException("not bound to a camera")
                // As CameraX does, the stream is written and left open for the app to close.
                shoot(options.outputStream)
                callback.onImageSaved(OutputFileResults())
            } catch (t: Throwable) {
                callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, t.message ?: "capture failed", t))
            }
        }
    }

    class Builder {
        /**
         * The mode is ignored in this stub, unlike CameraX, which applies it.
         */
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_CAPTURE_FAILED = 2
    }
}

interface ZoomState {
    val zoomRatio: Float
    val minZoomRatio: Float
    val maxZoomRatio: Float
}

interface CameraControl {
    fun enableTorch(torch: Boolean)
    fun setZoomRatio(ratio: Float)
}

interface CameraInfo {
    val zoomState: LiveData<ZoomState>
}

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}
