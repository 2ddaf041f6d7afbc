/*
 * Checks the analysis classes directly, without any screen, on pictures from `landscape` and
 * `subject` or on hand-made boxes. `CompositionEngine.analyze` is checked for horizon angle,
 * subject position, hints and score, including its use of a box passed in with a confidence.
 * `HybridAnalyzer` is checked for scene kind and scores, `PortraitGuideEngine` for crop kind, cut
 * edges and advice, and `PerfMonitor` for the counts and latency it writes to `performance.json`
 * when closed.
 */
package pe.obretec.camera

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pe.obretec.camera.engine.CompositionEngine
import pe.obretec.camera.engine.ImageFrame
import pe.obretec.camera.engine.ai.HybridAnalyzer
import pe.obretec.camera.engine.portrait.PortraitGuideEngine
import pe.obretec.camera.model.CropKind
import pe.obretec.camera.model.CutEdge
import pe.obretec.camera.model.HintKind
import pe.obretec.camera.model.PoseAdvice
import pe.obretec.camera.model.PoseIssue
import pe.obretec.camera.model.RectF01
import pe.obretec.camera.model.SceneKind
import pe.obretec.camera.perf.PerfMonitor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    /**
     * A getter, so each use asks Robolectric for the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun horizonTiltGivesTheMatchingTiltHint() {
        // A level horizon must read within 1° of zero, with confidence above 0.25, and give no
        // tilt hint. A −6° horizon lowers the left side and must give tilt-left.
        val level = CompositionEngine().analyze(ImageFrame.fromBitmap(landscape(0f)))
        assertEquals(0f, level.horizonAngleDeg, 1f)
        assertTrue(level.horizonConfidence > 0.25f)
        assertTrue(level.hints.none { it.kind == HintKind.TILT_LEFT || it.kind == HintKind.TILT_RIGHT })
        val left = CompositionEngine().analyze(ImageFrame.fromBitmap(landscape(-6f)))
        assertTrue(left.hints.any { it.kind == HintKind.TILT_LEFT })
    }

    @Test
    fun subjectComesFromTheHintOrThePictureAndPlacesTheHints() {
        // A disc at the centre must be found within 0.05 of the middle and give no sideways move
        // hint.
        val centred = CompositionEngine().analyze(ImageFrame.fromBitmap(subject(0.5f, 0.5f)))
        assertEquals(0.5f, centred.subject.centerX, 0.05f)
        assertTrue(centred.hints.none { it.kind == HintKind.MOVE_LEFT || it.kind == HintKind.MOVE_RIGHT })
        // A confident hint from the models is taken as the subject.
        val hinted = CompositionEngine().analyze(ImageFrame.fromBitmap(subject(0.5f, 0.5f)), RectF01(0.1f, 0.1f, 0.3f, 0.3f), 0.9f)
        // The passed box spans 0.1 to 0.3, so its centre of 0.2 replaces the disc found at 0.5.
        assertEquals(0.2f, hinted.subject.centerX, 0.02f)
        // Below 8 px there is nothing to analyse.
        assertEquals(0, CompositionEngine().analyze(ImageFrame(4, 4, IntArray(16))).score)
    }

    @Test
    fun withoutModelsTheSceneIsScoredFromThePicture() {
        val analyzer = HybridAnalyzer(context)
        // The winning scene must also be the highest entry in `sceneScores`, and `sceneReason`
        // must mention the horizon.
        val landscape = analyzer.analyze(ImageFrame.fromBitmap(landscape(0f)))
        assertEquals(SceneKind.LANDSCAPE, landscape.scene)
        assertEquals(SceneKind.LANDSCAPE, landscape.sceneScores.maxByOrNull { it.value }!!.key)
        assertTrue(landscape.sceneReason.orEmpty().contains("horizon"))
        // The analyzer is closed once it is no longer needed.
        analyzer.close()
    }

    @Test
    fun portraitGuideReadsTheCropAndTheCuts() {
        val engine = PortraitGuideEngine()
        // The first box spans 0.15 to 0.4 vertically, clear of the top edge. This must read as a
        // close-up with no issues and must offer the hand-to-jaw advice.
        val close = engine.analyze(RectF01(0.4f, 0.15f, 0.6f, 0.4f), emptyList(), RectF01(0.25f, 0.1f, 0.75f, 1f), emptyList())!!
        assertTrue(close.active)
        assertEquals(CropKind.CLOSE_UP, close.crop)
        assertTrue(close.issues.isEmpty())
        assertTrue(PoseAdvice.HAND_TO_JAW in close.advice)
        // The first box now starts at 0, the top edge. That gives a single head-cut issue on the
        // top edge, a medium crop and add-headroom advice.
        val cut = engine.analyze(RectF01(0.4f, 0f, 0.6f, 0.2f), emptyList(), RectF01(0.2f, 0f, 0.8f, 1f), emptyList())!!
        assertEquals(CropKind.MEDIUM, cut.crop)
        assertEquals(PoseIssue.HEAD_CUT, cut.issues.single().issue)
        assertEquals(CutEdge.TOP, cut.issues.single().edge)
        assertTrue(PoseAdvice.ADD_HEADROOM in cut.advice)
        // A null first box, or one of zero size, gives no result at all.
        assertNull(engine.analyze(null, emptyList(), null, emptyList()))
        assertNull(engine.analyze(RectF01(0.5f, 0.5f, 0.5f, 0.5f), emptyList(), null, emptyList()))
    }

    @Test
    fun perfReportCountsTheFramesUntilClosed() {
        // `PerfMonitor` writes its report to `performance.json` when closed, in external files or
        // else `filesDir`.
        val perf = PerfMonitor(context)
        val result = CompositionEngine().analyze(ImageFrame.fromBitmap(landscape(0f)))
        // Three frames, numbered 1 to 3, are each timed at 10·i, 10·i+1 and 10·i+5.
        repeat(3) { i ->
            perf.onIncomingFrame(i + 1L)
            perf.onAnalyzed(i + 1L, 10L * i, 10L * i + 1, 10L * i + 5, result)
        }
        // A newer frame before the display leaves the latency on the shown result's frame (3 ns): 39 ms at 40 ms.
        perf.onIncomingFrame(30_000_000L)
        // The displayed frame is timed at 40 (ms, per the comment above).
        perf.onDisplayedFrame(40L)
        perf.close()
        // A frame analysed after `close` must not be counted, so `analyzedFrames` stays at 3.
        perf.onAnalyzed(9L, 100L, 101L, 105L, result)
        val report = File(context.getExternalFilesDir(null) ?: context.filesDir, "performance.json").readText()
        assertTrue(report, report.contains("\"analyzedFrames\": 3,"))
        // Four frames came in: the three analysed ones plus the one at 30 000 000.
        assertTrue(report, report.contains("\"incomingFrames\": 4,"))
        assertTrue(report, report.contains("\"sensorToDisplay\": {\"n\": 1, \"p50\": 39,"))
        // No statistic may be written as NaN.
        assertFalse(report.contains("NaN"))
    }
}
