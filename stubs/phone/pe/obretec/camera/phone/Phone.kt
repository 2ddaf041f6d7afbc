// The phone: starts the app on the device stand-in and plays a script of steps given on the command line
//   mvn -q test -Pphone -Dsteps='tap:Siguiente;back;wait:1000;grant;deny;pick' -Dphoto=… -Dcamera=… -Dscreen=…
// tap:TEXT taps the first node showing TEXT, back presses the system back button, home leaves the app
// and open comes back to it, wait[:MS] lets time pass, grant/deny answer the oldest pending permission or consent, pick answers the photo picker with
// the -Dphoto file. Before the first step and after each one it prints the texts on screen, the activities
// the app started and the notifications it shows, and writes the screen as target/phone/NN-step.png
// (-Dphone.dir moves target/phone). What the app saves stays in target/phone/data for the next run,
// whatever becomes of the steps.
package pe.obretec.camera.phone

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runDesktopComposeUiTest
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.app.Notification
import android.app.NotificationManager
import android.app.QueuedWork
import org.robolectric.Shadows.shadowOf
import pe.obretec.camera.MainActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Phone {
    private val out = File(System.getProperty("phone.dir", "target/phone"))

    @Test
    fun play() = runDesktopComposeUiTest(Device.WIDTH, Device.HEIGHT) {
        out.mkdirs()
        // The app's clock follows the phone's: messages stay up and animations run in real time.
        mainClock.autoAdvance = false
        // What the app saved in earlier runs is still on the phone.
        val data = File(out, "data")
        val appData = RuntimeEnvironment.getApplication().dataDir
        if (data.isDirectory) data.copyRecursively(appData, overwrite = true)
        val app = Device.launch(this)
        try {
            show(app, 0, "start")
            val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            steps.forEachIndexed { i, step ->
                play(app, step)
                show(app, i + 1, step)
            }
        } finally {
            QueuedWork.waitToFinish()
            File(appData, "shared_prefs").takeIf { it.isDirectory }?.copyRecursively(File(data, "shared_prefs"), overwrite = true)
        }
    }

    private fun DesktopComposeUiTest.play(app: MainActivity, step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (verb) {
            "tap" -> {
                val node = onAllNodesWithText(arg)[0]
                runCatching { node.performScrollTo() }
                node.performClick()
            }
            "back" -> runOnUiThread { @Suppress("DEPRECATION") app.onBackPressed() }
            "home" -> Device.home(away = true)
            "open" -> Device.home(away = false)
            "wait" -> {
                val until = System.currentTimeMillis() + (arg.toLongOrNull() ?: 1000L)
                while (System.currentTimeMillis() < until) {
                    Thread.sleep(50)
                    catchUp()
                }
            }
            "grant", "deny" -> check(Device.answer(app, verb == "grant")) { "nothing is waiting for an answer" }
            "pick" -> {
                val photo = checkNotNull(System.getProperty("photo")) { "pick needs the photo to pick: -Dphoto=FILE" }
                check(Device.answer(app, true, File(photo))) { "the picker is not open" }
            }
            else -> error("unknown step: $step")
        }
        catchUp()
    }

    private var last = System.currentTimeMillis()

    private fun DesktopComposeUiTest.catchUp() {
        Device.settle()
        val now = System.currentTimeMillis()
        mainClock.advanceTimeBy(now - last)
        last = now
        Device.settle()
    }

    private fun DesktopComposeUiTest.show(app: MainActivity, index: Int, step: String) {
        catchUp()
        println("== %02d %s".format(index, step))
        texts(onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("   $it") }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            println("   started: ${started.action} ${started.dataString.orEmpty()}")
        }
        app.getSystemService(NotificationManager::class.java)?.activeNotifications.orEmpty().forEach {
            val extras = it.notification.extras
            println("   notification: ${extras.getString(Notification.EXTRA_TITLE)} · ${extras.getString(Notification.EXTRA_TEXT)}")
        }
        val name = "%02d-%s.png".format(index, step.replace(Regex("[^A-Za-z0-9]+"), "_").take(40))
        val png = Image.makeFromBitmap(captureToImage().asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)!!.bytes
        File(out, name).writeBytes(png)
        val screen = System.getProperty("screen")?.takeIf { File(it).isFile }?.let { BitmapFactory.decodeFile(it) }
        Device.overlays().forEachIndexed { i, view ->
            File(out, "%02d-overlay-%d.png".format(index, i)).outputStream().use {
                Device.screenshot(view, screen).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
