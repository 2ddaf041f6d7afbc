// Stand-in for CameraX core (androidx.camera:camera-core, not served here), the members CameraScreen
// calls. The device's camera is played by StandInCamera in camera-lifecycle's stand-in.
package androidx.camera.core

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.LiveData
import java.io.OutputStream
import java.util.concurrent.Executor

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        /** Receives each picture that the preview shows. */
        fun onSurfaceRequested(frame: Bitmap)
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
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {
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
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }
        fun setOutputImageFormat(format: Int) = this
        fun build() = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    /** Set by the camera this use case is bound to. */
    @Volatile internal var shooter: ((OutputStream) -> Unit)? = null

    class OutputFileOptions private constructor(val outputStream: OutputStream) {
        class Builder(private val outputStream: OutputStream) {
            fun build() = OutputFileOptions(outputStream)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val shoot = shooter
        executor.execute {
            try {
                if (shoot == null) throw IllegalStateException("not bound to a camera")
                options.outputStream.use { shoot(it) }
                callback.onImageSaved(OutputFileResults(null))
            } catch (t: Throwable) {
                callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, t.message ?: "capture failed", t))
            }
        }
    }

    class Builder {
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
    fun hasFlashUnit(): Boolean
}

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}
