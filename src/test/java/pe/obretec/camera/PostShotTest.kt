/*
 * Covers the post-shot editor in two ways. One test goes through the screens: pick a tilted photo
 * through the picker, wait for the detected angle and the preview, straighten, crop to 1:1,
 * export, and compare the exported picture with one built by `postShotProcessed` from a small
 * decode of the same file. Other tests call `PostProcessor`, `Perspective` and `exportPhoto`
 * directly, checking crop placement under a rule, that rotation leaves no empty corners, rejection
 * and rectification of quads, and failure on an unreadable URI. A red disc drawn on the photo
 * locates a region in both images.
 */
package pe.obretec.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import kotlinx.coroutines.runBlocking
import pe.obretec.camera.post.AspectPreset
import pe.obretec.camera.ui.screens.analyzeBitmap
import pe.obretec.camera.ui.screens.postShotProcessed
import pe.obretec.camera.ui.screens.exportPhoto
import pe.obretec.camera.model.Point01
import pe.obretec.camera.model.RectF01
import pe.obretec.camera.phone.MediaStorage
import pe.obretec.camera.post.CropRule
import pe.obretec.camera.post.Perspective
import pe.obretec.camera.post.PostProcessor
import pe.obretec.camera.post.Quad
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class PostShotTest {
    @Test
    fun straightensCropsAndExportsWhatThePreviewShows() = phone {
        // Opens the post-shot mode from Home, then asks for a photo.
        val app = home()
        tap(app.getString(R.string.home_mode_c_title))
        tap(app.getString(R.string.post_pick))
        // A tilted landscape; a red ball tells which region a picture holds.
        val photo = landscape(6f, 1200, 900).apply { Canvas(this).drawCircle(850f, 680f, 80f, Paint().apply { color = Color.RED }) }
            .toFile("tilted")
        // The picker request is granted with `photo`, which `Device.answer` adds to media storage
        // and returns as the result's data URI.
        answer(app, granted = true, photo = photo)
        // The label is the part of `post_angle` before its colon, used as a prefix to find the
        // angle text.
        val angleLabel = app.getString(R.string.post_angle, "").substringBefore(':')
        // Parses the first "digits.digit" number. The pattern has no sign, so "-6.0" reads as 6.0,
        // and a missing label reads as 0.
        fun angle() = textStarting(angleLabel)?.let { Regex("\\d+\\.\\d").find(it)!!.value.toFloat() } ?: 0f
        // The preview is ready once no progress indicator shows.
        fun ready() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
        // Waits for both a detected angle and the end of the progress indicator, so the preview
        // reflects that angle.
        await { angle() > 0f && ready() }
        // The photo is drawn tilted by 6°, and the detected angle must be within 1.5° of that.
        assertEquals(6f, angle(), 1.5f)
        tap(app.getString(R.string.post_straighten))
        // Selects the 1:1 aspect, which `AspectPreset.SQUARE_1_1` repeats below.
        tap("1:1")
        // Changing the aspect recomputes the preview, so the test waits again before exporting.
        await { ready() }
        val before = MediaStorage.published().size
        tap(app.getString(R.string.post_export))
        awaitText(app.getString(R.string.post_export_ok))
        val out = BitmapFactory.decodeFile(MediaStorage.published()[before].path)
        // 1:1 means width and height within 2 px of each other.
        assertEquals(out.width.toFloat(), out.height.toFloat(), 2f)
        // Straightened: the sky/ground boundary is level across the exported picture.
        assertEquals(boundary(out, 0.1f).toFloat(), boundary(out, 0.9f).toFloat(), out.height * 0.02f)
        // The export holds the preview's region.
        val small = PostProcessor.decode(app, Uri.fromFile(photo), 320)!!
        // The turn is the negated detected horizon angle. `GOLDEN` is passed because no crop rule
        // was tapped in the flow above.
        val turn = -analyzeBitmap(small)!!.horizonAngleDeg
        val shown = runBlocking { postShotProcessed(small, turn, false, Quad.FULL, CropRule.GOLDEN, AspectPreset.SQUARE_1_1) }
        // The disc centres are compared as fractions, so the small preview and the full-size
        // export match within 0.01 despite their different pixel sizes.
        ball(shown.preview).zip(ball(out)).forEach { (preview, export) -> assertEquals(preview, export, 0.01) }
    }

    @Test
    fun aFileThatIsNotAPictureIsRefused() = phone {
        val app = home()
        tap(app.getString(R.string.home_mode_c_title))
        tap(app.getString(R.string.post_pick))
        // A text file is handed to the picker. The screen must show the bad-file message and keep
        // the pick button.
        answer(app, granted = true, photo = File.createTempFile("notes", ".txt").apply { writeText("hola") })
        awaitText(app.getString(R.string.post_bad_file))
        onNodeWithText(app.getString(R.string.post_pick)).assertExists()
    }

    @Test
    fun cropFollowsTheRuleAndStaysInsideTheTurnedPhoto() {
        // No subject: the crop is centred, whatever the rule.
        val centred = PostProcessor.computeCrop(null, false, CropRule.THIRDS, 1f, 400, 300, 0f)
        // With aspect 1 on a 400 × 300 picture, the square is 300 px wide, which is 0.75 of the
        // width.
        assertEquals(0.5f, centred.centerX, 0.01f)
        assertEquals(0.75f, centred.width, 0.01f)
        // A subject on the left lands on the rule's line nearest to it.
        val subject = RectF01(0.3f, 0.4f, 0.4f, 0.6f)
        val thirds = PostProcessor.computeCrop(subject, true, CropRule.THIRDS, 1f, 400, 300, 0f)
        // The subject's centre (0.35) must sit at a third of the crop's width.
        assertEquals(1f / 3f, (subject.centerX - thirds.left) / thirds.width, 0.02f)
        val golden = PostProcessor.computeCrop(subject, true, CropRule.GOLDEN, 1f, 400, 300, 0f)
        // Under the golden rule, the same centre must sit at 0.382 of the crop.
        assertEquals(0.382f, (subject.centerX - golden.left) / golden.width, 0.02f)
        // Near the edge the crop is clamped to the frame rather than following the subject out.
        val edge = PostProcessor.computeCrop(RectF01(0f, 0f, 0.05f, 0.05f), true, CropRule.CENTER, 1f, 400, 300, 0f)
        // A subject in the top-left corner under `CENTER` cannot be centred, so the crop's left
        // edge stays at 0.
        assertEquals(0f, edge.left, 0.001f)
        // Turned by 10°: the crop of the turned picture holds no black corner.
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val turned = PostProcessor.rotate(photo, 10f)
        // The crop is computed for the turned picture's size and angle, with a null aspect.
        val crop = PostProcessor.crop(turned, PostProcessor.computeCrop(null, false, CropRule.CENTER, null, turned.width, turned.height, 10f))
        for ((x, y) in listOf(0 to 0, crop.width - 1 to 0, 0 to crop.height - 1, crop.width - 1 to crop.height - 1)) {
            // Each corner must be white (red above 200), so nothing outside the rotated photo was
            // kept.
            assertTrue("corner $x,$y", Color.red(crop.getPixel(x, y)) > 200)
        }
        // With a null aspect, the crop keeps the photo's 4:3 shape within 0.03.
        assertEquals(400f / 300f, crop.width.toFloat() / crop.height, 0.03f)
    }

    @Test
    fun perspectiveRejectsBadQuadsAndRectifiesGoodOnes() {
        assertTrue(Perspective.isValid(Quad.FULL))
        val crossed = Quad(Point01(0f, 0f), Point01(1f, 1f), Point01(1f, 0f), Point01(0f, 1f))
        // This order of points makes the quad's edges cross.
        assertFalse(Perspective.isValid(crossed))
        val flat = Quad(Point01(0f, 0.5f), Point01(0.5f, 0.5f), Point01(1f, 0.5f), Point01(0.2f, 0.5f))
        // All four points lie on one line.
        assertFalse(Perspective.isValid(flat))
        // Moving corner 2 by (0.1, 0.1) from the full quad must give an invalid quad.
        assertFalse(Perspective.isValid(Perspective.moveCorner(Quad.FULL, 2, 0.1f, 0.1f)))
        // `warp` returns null for a quad that `isValid` rejects.
        assertEquals(null, Perspective.warp(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), crossed, 10, 10))
        // A quad around the left half of a half-black, half-white picture rectifies to all black.
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            // Columns 0 to 99, the left half, are black.
            for (x in 0 until 100) for (y in 0 until 100) setPixel(x, y, Color.BLACK)
        }
        // Every x coordinate is at most 0.45, within the black 100 px of a 200 px width.
        val left = Quad(Point01(0.05f, 0.1f), Point01(0.4f, 0.2f), Point01(0.45f, 0.9f), Point01(0f, 0.95f))
        val (w, h) = Perspective.outputSizeFull(left, 200, 100)
        assertFalse(Perspective.isIdentity(left))
        val warped = Perspective.warp(photo, left, w, h)!!
        // Even the warped image's right edge comes from the black half.
        assertTrue(Color.red(warped.getPixel(w - 1, h / 2)) < 40)
        // `outputSizeFull` gives about 80 × 78 for this quad, within 1 px.
        assertTrue("$w x $h", abs(w - 80) <= 1 && abs(h - 78) <= 1)
    }

    @Test
    fun exportOfAnUnreadablePhotoFails() {
        val context = RuntimeEnvironment.getApplication()
        MediaStorage.register()
        val before = MediaStorage.published().size
        val missing = Uri.parse("content://media/external/images/media/999")
        // `exportPhoto` returns false for a URI with no picture behind it and publishes nothing.
        assertFalse(exportPhoto(context, missing, 0f, false, Quad.FULL, RectF01.FULL))
        assertEquals(before, MediaStorage.published().size)
    }

    // The red ball's centre, in fractions of the picture.
    private fun ball(b: Bitmap): List<Double> {
        // Reads every pixel, row by row, into one array.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // A pixel counts as part of the disc when its red is above 150 and its green below 100.
        val red = px.indices.filter { Color.red(px[it]) > 150 && Color.green(px[it]) < 100 }
        // The index modulo the width gives x and the index divided by the width gives y. Each mean
        // is divided by the picture's size to give a fraction.
        return listOf(red.map { it % b.width }.average() / b.width, red.map { it / b.width }.average() / b.height)
    }

    // Row where the sky ends in column x (fraction of the width).
    private fun boundary(b: Bitmap, x: Float): Int =
        (0 until b.height).first { Color.green(b.getPixel((x * (b.width - 1)).toInt(), it)) > Color.blue(b.getPixel((x * (b.width - 1)).toInt(), it)) }
}
