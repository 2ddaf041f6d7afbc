package pe.obretec.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runDesktopComposeUiTest
import org.robolectric.RuntimeEnvironment
import pe.obretec.camera.phone.Device
import pe.obretec.camera.settings.AppSettings
import java.io.File
import kotlin.math.tan

/**
 * The app on the device stand-in, as a user holds it. Its clock moves only a frame at a time (after a
 * tap, while waiting), so a message that stays up for seconds is still there to be read.
 */
fun phone(block: DesktopComposeUiTest.() -> Unit) = runDesktopComposeUiTest(Device.WIDTH, Device.HEIGHT) {
    mainClock.autoAdvance = false
    block()
}

fun DesktopComposeUiTest.tap(text: String) {
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    mainClock.advanceTimeByFrame()
}

/** Starts the app past its onboarding, at Home. */
fun DesktopComposeUiTest.home(): MainActivity {
    Device.newProcess()
    AppSettings.get(RuntimeEnvironment.getApplication()).setOnboardingDone(true)
    return Device.launch(this)
}

/** Waits, letting the device settle and the app's clock run a frame at a time, until [condition] holds. */
fun DesktopComposeUiTest.await(condition: () -> Boolean) = waitUntil(timeoutMillis = 15_000) {
    Device.settle()
    mainClock.advanceTimeByFrame()
    condition()
}

fun DesktopComposeUiTest.awaitText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The text of the first node whose text starts with [prefix], or null. */
fun DesktopComposeUiTest.textStarting(prefix: String): String? =
    onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes().firstOrNull()
        ?.config?.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text

/** A landscape with its horizon turned by [tiltDeg] (right side lower for a positive angle). */
fun landscape(tiltDeg: Float, width: Int = 640, height: Int = 480): Bitmap = draw(width, height) { c, p ->
    c.drawColor(Color.rgb(110, 160, 220))
    p.color = Color.rgb(60, 120, 50)
    val t = tan(Math.toRadians(tiltDeg.toDouble())).toFloat()
    val path = android.graphics.Path().apply {
        moveTo(0f, height * 0.4f - width / 2f * t)
        lineTo(width.toFloat(), height * 0.4f + width / 2f * t)
        lineTo(width.toFloat(), height.toFloat())
        lineTo(0f, height.toFloat())
        close()
    }
    c.drawPath(path, p)
}

/** A red disc on a plain wall, its centre at ([cx], [cy]) and its [radius] in fractions of the frame's height. */
fun subject(cx: Float, cy: Float, width: Int = 640, height: Int = 480, radius: Float = 0.125f): Bitmap = draw(width, height) { c, p ->
    c.drawColor(Color.rgb(225, 225, 215))
    p.color = Color.rgb(200, 60, 50)
    c.drawCircle(cx * width, cy * height, height * radius, p)
}

private fun draw(width: Int, height: Int, paint: (Canvas, Paint) -> Unit): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { paint(Canvas(it), Paint(Paint.ANTI_ALIAS_FLAG)) }

fun Bitmap.toFile(name: String): File =
    File.createTempFile(name, ".png").also { f -> f.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) } }

/** Waits for the app to ask the system something, then answers it as the user would. */
fun DesktopComposeUiTest.answer(app: MainActivity, granted: Boolean, photo: File? = null) {
    waitUntil(timeoutMillis = 15_000) {
        Device.settle()
        app.pendingResults.isNotEmpty()
    }
    Device.answer(app, granted, photo)
}

/** The system back button. */
fun DesktopComposeUiTest.back(app: MainActivity) {
    runOnUiThread { @Suppress("DEPRECATION") app.onBackPressed() }
    mainClock.advanceTimeByFrame()
}
