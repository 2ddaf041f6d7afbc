package pe.obretec.camera.floating

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.view.WindowManager
import kotlinx.coroutines.flow.MutableStateFlow
import pe.obretec.camera.R
import pe.obretec.camera.engine.ImageFrame
import pe.obretec.camera.engine.ai.HybridAnalyzer
import kotlin.math.max

/**
 * Mode A: a foreground service that captures the screen through MediaProjection, analyses each
 * captured frame and draws the guidance in a GuidanceOverlayView over other apps. The overlay is
 * paused while the app's own screen is in front.
 */
class FloatingAssistantService : Service() {
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var overlay: GuidanceOverlayView? = null
    private var analyzer: HybridAnalyzer? = null
    private var worker: HandlerThread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val code = intent?.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        if (projection != null || code != Activity.RESULT_OK || data == null) {
            if (projection == null) stopSelf()
            return START_NOT_STICKY
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }
        val mp = (getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).getMediaProjection(code, data)
        if (mp == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        start(mp)
        return START_NOT_STICKY
    }

    private fun start(mp: MediaProjection) {
        val metrics = resources.displayMetrics
        // Captured at half the screen's size: analysis downsamples to 320 px anyway.
        val width = max(1, metrics.widthPixels / 2)
        val height = max(1, metrics.heightPixels / 2)
        val thread = HandlerThread("ObreTecCapture").also { it.start() }
        val handler = Handler(thread.looper)
        val view = GuidanceOverlayView(this)
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(
            view,
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            ),
        )
        val imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        imageReader.setOnImageAvailableListener({ r -> onFrame(r) }, handler)
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stopSelf()
        }, handler)
        projection = mp
        worker = thread
        overlay = view
        reader = imageReader
        analyzer = HybridAnalyzer(this)
        display = mp.createVirtualDisplay(
            "ObreTecAssistant", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.surface, null, handler,
        )
        running.value = true
    }

    // Runs on the capture thread: the latest screen image becomes a 320 px wide frame for analysis.
    private fun onFrame(r: ImageReader) {
        val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return
        val frame = image.use {
            val plane = it.planes[0]
            val rowWidth = plane.rowStride / plane.pixelStride
            val full = Bitmap.createBitmap(rowWidth, it.height, Bitmap.Config.ARGB_8888)
            full.copyPixelsFromBuffer(plane.buffer)
            // The row padding past the image's width is cut off before scaling.
            ImageFrame.fromBitmap(Bitmap.createBitmap(full, 0, 0, it.width, it.height))
        }
        val result = analyzer?.analyze(frame) ?: return
        overlay?.post { overlay?.updateResult(result, appInFront.value) }
    }

    private fun notification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.notif_channel_desc)
        manager.createNotificationChannel(channel)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setSmallIcon(R.drawable.ic_stat_guidance)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        running.value = false
        reader?.setOnImageAvailableListener(null, null)
        display?.release()
        reader?.close()
        projection?.stop()
        overlay?.let { runCatching { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) } }
        analyzer?.close()
        worker?.quitSafely()
        stopForeground(STOP_FOREGROUND_REMOVE)
        projection = null
        display = null
        reader = null
        overlay = null
        analyzer = null
        worker = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_DATA = "data"
        private const val CHANNEL_ID = "assistant"
        private const val NOTIFICATION_ID = 7

        /** True while the service captures and draws. */
        val running = MutableStateFlow(false)

        /** True while the app's own screen is in front; the overlay pauses then. */
        val appInFront = MutableStateFlow(false)

        fun start(context: Context, resultCode: Int, data: Intent) {
            context.startForegroundService(
                Intent(context, FloatingAssistantService::class.java)
                    .putExtra(EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA_DATA, data),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingAssistantService::class.java))
        }
    }
}
