// The device stand-in: boots MainActivity under Robolectric and hosts the Compose content it sets, at a
// phone's size, for the phone run (Phone) and for the tests alike. It also registers the media-storage
// stand-in, and answers what the app asks of the system (permissions, the photo picker, consents).
package pe.obretec.camera.phone

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.provider.Settings
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.DesktopComposeUiTest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pe.obretec.camera.MainActivity
import pe.obretec.camera.settings.AppSettings
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

object Device {
    // Android inside sees a display of this size too (qualifiers in src/test/resources/robolectric.properties).
    const val WIDTH = 412
    const val HEIGHT = 915
    private lateinit var controller: ActivityController<MainActivity>
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Starts the app as the launcher does, in a new process, and shows its content in [ui]. */
    fun launch(ui: DesktopComposeUiTest): MainActivity {
        newProcess()
        MediaStorage.register()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val content = checkNotNull(activity.content) { "MainActivity set no content" }
        ui.setContent { content() }
        return activity
    }

    /** Answers the oldest pending request of the app: a permission, a consent, or the photo picker. */
    fun answer(activity: ComponentActivity, granted: Boolean, photo: File? = null): Boolean {
        val pending = activity.pendingResults.firstOrNull() ?: return false
        activity.pendingResults.removeAt(0)
        val intent = pending.intent
        val code = if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED
        when (intent.action) {
            ActivityResultContracts.RequestPermission.ACTION_REQUEST_PERMISSIONS -> {
                if (granted) {
                    val permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS)
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.orEmpty())
                }
                pending.answer(code, null)
            }
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> {
                ShadowSettings.setCanDrawOverlays(granted)
                pending.answer(code, null)
            }
            android.provider.MediaStore.ACTION_PICK_IMAGES ->
                pending.answer(code, photo?.takeIf { granted }?.let { Intent().setData(MediaStorage.add(it)) })
            else -> pending.answer(code, if (granted) Intent().putExtra(CONSENT, true) else null)
        }
        return true
    }

    const val CONSENT = "pe.obretec.camera.phone.CONSENT"

    /** The home button: the app goes to the background ([away]) or comes back to the front. */
    fun home(away: Boolean) {
        if (away) controller.pause().stop() else controller.restart().resume()
    }

    /**
     * Lets the system catch up: runs what waits on the main thread, and starts or stops the services
     * that the app started or stopped since the last call.
     */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.entries.removeAll { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }

    // A new process holds none of the app's singletons; what it had saved is still on disk.
    fun newProcess() {
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        AppSettings::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** The views that are shown in windows of their own, over other apps. */
    fun overlays(): List<View> {
        val wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    }

    /** [view] drawn at the device's size over [behind] (what the screen shows). */
    fun screenshot(view: View, behind: Bitmap? = null): Bitmap {
        val metrics = RuntimeEnvironment.getApplication().resources.displayMetrics
        val w = (WIDTH * metrics.density).toInt()
        val h = (HEIGHT * metrics.density).toInt()
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        behind?.let { canvas.drawBitmap(it, null, android.graphics.Rect(0, 0, w, h), null) }
        view.draw(canvas)
        return bitmap
    }
}
