/*
 * Drives the camera screen end to end, with each test run inside `phone`, which starts a desktop
 * Compose UI test whose clock moves only when `tap`, `back` or `await` advance it a frame. `home`
 * launches `MainActivity` in a new process with onboarding already done, and the `camera` system
 * property names a PNG drawn by `landscape` or `subject` for the camera to show. `answer` waits
 * until the app has a pending system request, then grants or refuses it. Saved shots are found by
 * indexing `MediaStorage.published()` with its size from before the capture.
 */
package pe.obretec.camera

import android.graphics.BitmapFactory
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import android.os.Vibrator
import org.robolectric.Shadows.shadowOf
import pe.obretec.camera.settings.AppSettings
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.mutableStateOf
import pe.obretec.camera.capture.MediaStoreSaver
import pe.obretec.camera.ui.screens.PhotoSaveCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pe.obretec.camera.phone.Device
import pe.obretec.camera.phone.MediaStorage
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runDesktopComposeUiTest
import pe.obretec.camera.engine.CompositionEngine
import pe.obretec.camera.engine.ImageFrame
import pe.obretec.camera.ui.components.GuidanceCanvas
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CameraGuidanceTest {
    /**
     * System properties outlive a test. `deniedPermissionAndMissingCameraAreShown` sets no
     * `camera` property and expects the no-camera message, so a file left here by an earlier test
     * would break it.
     */
    @After
    fun noCamera() {
        System.clearProperty("camera")
        System.clearProperty("phone.dir")
    }

    @Test
    fun guidesATiltedSceneSavesTheShotAndReportsPerformance() = phone {
        // A positive tilt lowers the right side of the drawn horizon, and this test expects the
        // tilt-right hint for it.
        System.setProperty("camera", landscape(6f).toFile("tilted").path)
        val app = home()
        // Turns on anonymous statistics, which this test expects to produce `performance.json`
        // after leaving the screen. `simpleModeHidesTheSubScoresAndIsKept` leaves them off and
        // expects no file.
        AppSettings.get(app).setAnonymousStats(true)
        tap(app.getString(R.string.home_mode_b_title))
        answer(app, granted = true)
        // `cam_rule` is formatted with an empty argument and matched as a substring, so the rule
        // name shown after it does not matter.
        awaitText(app.getString(R.string.cam_rule, ""), substring = true)
        awaitText(app.getString(R.string.hint_tilt_right), substring = true)
        onNodeWithText(app.getString(R.string.cam_ai_classic)).assertExists()
        onNodeWithText(app.getString(R.string.sub_level), substring = true).assertExists()

        // The list only grows, so the new shot sits at index `before`.
        val before = MediaStorage.published().size
        tap(app.getString(R.string.cam_shutter))
        awaitText(app.getString(R.string.cam_saved))
        val shot = BitmapFactory.decodeFile(MediaStorage.published()[before].path)
        // 640 × 480 is the size of the bitmap that `landscape` draws by default.
        assertEquals(640, shot.width)
        assertEquals(480, shot.height)

        back(app)
        // `getExternalFilesDir` may return null, and the report is then looked for in `filesDir`.
        val report = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null) ?: app.filesDir, "performance.json").readText()
        // `!!` fails the test if the report has no `analyzedFrames` field.
        val analyzed = Regex("\"analyzedFrames\": (\\d+)").find(report)!!.groupValues[1].toInt()
        assertTrue(report, analyzed > 0)
    }

    @Test
    fun deniedPermissionAndMissingCameraAreShown() = phone {
        val app = home()
        tap(app.getString(R.string.home_mode_b_title))
        // The first request is refused. The grant button asks again, and the second grant leads to
        // the no-camera message because no `camera` file is set.
        answer(app, granted = false)
        awaitText(app.getString(R.string.cam_permission_denied))
        tap(app.getString(R.string.cam_grant_button))
        answer(app, granted = true)
        awaitText(app.getString(R.string.cam_no_camera))
        assertTrue(onAllNodesWithText(app.getString(R.string.cam_shutter)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun becomingAlignedPulsesOnlyWithHapticsOn() {
        // The disc sits centred horizontally at a third of the height, with a radius of 0.35 of
        // the height, and the test expects it to reach the aligned state.
        System.setProperty("camera", subject(0.5f, 0.33f, radius = 0.35f).toFile("aligned").path)
        // The permission is granted on the shadow application beforehand, so neither run needs
        // `answer`. `home` resets services and settings but not this grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        // Each haptics setting gets its own `phone` run and its own fresh process from `home`.
        for (haptics in listOf(false, true)) phone {
            val app = home()
            AppSettings.get(app).setHaptics(haptics)
            val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
            tap(app.getString(R.string.home_mode_b_title))
            awaitText(app.getString(R.string.cam_aligned))
            // With haptics on, it waits for a 40 ms vibration. With haptics off, it checks for
            // none as soon as the aligned text shows.
            if (haptics) await { vibrator.milliseconds == 40L } else assertEquals(0L, vibrator.milliseconds)
        }
    }

    @Test
    fun aFailedCaptureRemovesItsPendingEntry() {
        // Points `phone.dir` at a fresh temporary directory before `MediaStorage.register()` is
        // called, and the test then expects `MediaStorage.dir` to be empty once the error is
        // handled.
        System.setProperty("phone.dir", Files.createTempDirectory("phone").toString())
        val context = RuntimeEnvironment.getApplication()
        MediaStorage.register()
        val uri = MediaStoreSaver.createPending(context, "DJC_failed.jpg")!!
        val out = context.contentResolver.openOutputStream(uri)!!
        val capturing = mutableStateOf(true)
        val message = mutableStateOf<String?>(null)
        // Calls the callback's error path directly. It must clear `capturing`, set the save-failed
        // message and leave no file behind.
        PhotoSaveCallback(context, uri, out, capturing, message).onError(ImageCaptureException(2, "sensor", null))
        assertEquals(context.getString(R.string.cam_save_failed), message.value)
        assertFalse(capturing.value)
        // `listFiles()` may return null, so `orEmpty` makes an empty directory and a missing one
        // compare alike.
        assertEquals(emptyList<File>(), MediaStorage.dir.listFiles().orEmpty().toList())
    }

    @Test
    fun simpleModeHidesTheSubScoresAndIsKept() = phone {
        System.setProperty("camera", subject(0.8f, 0.3f).toFile("subject").path)
        val app = home()
        tap(app.getString(R.string.home_mode_b_title))
        answer(app, granted = true)
        // The test waits for the sub-score to show first, so its later disappearance can only come
        // from the tap.
        awaitText(app.getString(R.string.sub_placement), substring = true)
        tap(app.getString(R.string.cam_simple))
        waitUntil { onAllNodesWithText(app.getString(R.string.sub_placement), substring = true).fetchSemanticsNodes().isEmpty() }
        // Simple mode is kept in `AppSettings`, not just on screen.
        assertTrue(AppSettings.get(app).state.value.simpleMode)
        // A subject at 0.8 of the width still gives the move-left hint in simple mode.
        awaitText(app.getString(R.string.hint_left), substring = true)
        // Anonymous statistics are off: no frame timings are kept.
        back(app)
        assertFalse(File(app.getExternalFilesDir(null) ?: app.filesDir, "performance.json").exists())
    }

    @Test
    fun theFrontLensMirrorsWholeBoxesAndTheSideHints() = phone {
        System.setProperty("camera", subject(0.8f, 0.3f).toFile("subject").path)
        val app = home()
        tap(app.getString(R.string.home_mode_b_title))
        answer(app, granted = true)
        // On the first lens, a subject at 0.8 of the width gives move-left. After switching
        // lenses, the same frame must give move-right.
        awaitText(app.getString(R.string.hint_left), substring = true)
        tap(app.getString(R.string.cam_switch))
        awaitText(app.getString(R.string.hint_right), substring = true)
        // Mirrored, the overlay draws as much: no box collapses to a line.
        val r = CompositionEngine().analyze(ImageFrame.fromBitmap(subject(0.8f, 0.3f)))
        fun drawn(mirrored: Boolean): Int {
            var pixels: PixelMap? = null
            // This is a separate 320 × 240 desktop UI test, so the canvas is captured without the
            // phone's screen around it.
            runDesktopComposeUiTest(320, 240) {
                setContent { GuidanceCanvas(r, mirrored, showGrid = false, showGuides = false, Modifier.fillMaxSize()) }
                pixels = onRoot().captureToImage().toPixelMap()
            }
            val map = pixels!!
            // Counts every pixel with any alpha, meaning each pixel the overlay drew.
            return (0 until map.width).sumOf { x -> (0 until map.height).count { y -> map[x, y].alpha > 0f } }
        }
        val straight = drawn(false)
        // The tolerance is 10 % of the unmirrored count, so 2000 drawn pixels allow 1800 to 2200
        // when mirrored.
        assertEquals(straight.toFloat(), drawn(true).toFloat(), straight * 0.1f)
    }
}
