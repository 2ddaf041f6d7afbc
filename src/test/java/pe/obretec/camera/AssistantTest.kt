/*
 * Tests the floating assistant, mode A, under Robolectric. A system property points the service at
 * a test image standing in for the screen. The first test grants each request in turn, checks for
 * one notification and one overlay, checks that the overlay draws only while the user is away from
 * the app, and checks that stopping removes both. The second refuses capture and checks that
 * nothing starts.
 */
package pe.obretec.camera

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pe.obretec.camera.floating.FloatingAssistantService
import pe.obretec.camera.phone.Device

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    /**
     * Getters, so each use reads the current test's application and notification shadow.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun noScreen() {
        // Cleared after every test so a later test does not pick up this test's image.
        System.clearProperty("screen")
    }

    @Test
    fun drawsGuidanceOverOtherAppsUntilStopped() = phone {
        // The image written by subject is saved to a file, and its path is published for the
        // assistant to read.
        System.setProperty("screen", subject(0.8f, 0.3f, 480, 960).toFile("screen").path)
        val app = home()
        tap(app.getString(R.string.home_mode_a_title))
        awaitText(app.getString(R.string.asst_overlay_needed))
        tap(app.getString(R.string.asst_start))
        // The first answer grants the overlay permission. After the second start, two more
        // requests are both granted before the paused state shows.
        answer(app, granted = true)
        awaitText(app.getString(R.string.asst_overlay_granted))
        tap(app.getString(R.string.asst_start))
        answer(app, granted = true)
        answer(app, granted = true)
        awaitText(app.getString(R.string.asst_paused))
        // Exactly one notification while the assistant runs.
        assertEquals(1, notifications.allNotifications.size)
        val overlay = Device.overlays().single()

        // With the app in the background the overlay must draw. With the app in front it must
        // become blank.
        Device.home(away = true)
        await { drawn(overlay) }
        // Paused in the app: the overlay goes blank.
        Device.home(away = false)
        await { !drawn(overlay) }
        // Stopping removes the overlay and the notification and clears the running flag.
        tap(app.getString(R.string.asst_stop))
        awaitText(app.getString(R.string.asst_start))
        assertTrue(Device.overlays().isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
        assertFalse(FloatingAssistantService.running.value)
    }

    @Test
    fun refusedCaptureStartsNothing() = phone {
        // Notifications and overlays are allowed in advance, so the only request left to refuse is
        // the capture one.
        shadowOf(context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        val app = home()
        tap(app.getString(R.string.home_mode_a_title))
        tap(app.getString(R.string.asst_start))
        answer(app, granted = false)
        // No service was started after the refusal.
        assertNull(shadowOf(context).nextStartedService)
        awaitText(app.getString(R.string.asst_denied))
        assertFalse(FloatingAssistantService.running.value)
        assertTrue(Device.overlays().isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    // Whether the view draws anything: the overlay is transparent where it shows nothing.
    private fun drawn(view: View): Boolean {
        val bitmap = Device.screenshot(view)
        // Samples every fourth pixel in each direction, and any pixel with non-zero alpha counts
        // as drawn. A 100×100 view is checked at 25×25 = 625 points.
        return (0 until bitmap.height step 4).any { y -> (0 until bitmap.width step 4).any { x -> Color.alpha(bitmap.getPixel(x, y)) > 0 } }
    }
}
