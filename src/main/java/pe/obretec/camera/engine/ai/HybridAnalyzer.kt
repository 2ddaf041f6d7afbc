/*
 * Analyzes each frame by running the on-device models, passing their subject into the rule-based
 * composition engine, classifying the scene from that result and adding portrait pose hints ahead
 * of the composition hints. The last scene decision is kept between calls, so each frame's first
 * composition pass uses the previous frame's scene profile. `reset` clears that decision along
 * with the engine, model and classifier state. `close` releases only the models.
 */
package pe.obretec.camera.engine.ai

import android.content.Context
import java.io.Closeable
import pe.obretec.camera.engine.CompositionEngine
import pe.obretec.camera.engine.ImageFrame
import pe.obretec.camera.engine.portrait.PortraitGuideEngine
import pe.obretec.camera.engine.scene.SceneClassifier
import pe.obretec.camera.model.CompositionResult
import pe.obretec.camera.model.GuidanceHint
import pe.obretec.camera.model.HintKind
import pe.obretec.camera.model.PortraitGuide
import pe.obretec.camera.model.PoseAdvice
import pe.obretec.camera.model.SceneDecision

/**
 * Combines on-device model output with the rule-based composition engine,
 * scene classification and portrait guidance.
 */
class HybridAnalyzer(
    context: Context,
    private val models: OnDeviceModels = OnDeviceModels(context),
) : Closeable {
    private val classic = CompositionEngine()
    private val sceneClassifier = SceneClassifier()
    private val portraitEngine = PortraitGuideEngine()
    /**
     * Scene chosen on the previous call. It is null before the first frame and after `reset`, so
     * the first pass then gets a null profile.
     */
    private var sceneDecision: SceneDecision? = null

    fun analyze(frame: ImageFrame): CompositionResult {
        val ai = models.analyze(frame)
        // The subject box is passed on only when it is valid and its confidence is at least 0.45.
        // A confidence of 0.40 drops it here, while the unfiltered `ai.subject` still reaches the
        // portrait engine and the result.
        val subject = ai.subject.takeIf { it?.isValid() == true && ai.subjectConfidence >= 0.45f }
        val firstPass = classic.analyze(frame, subject, ai.subjectConfidence, sceneDecision?.scene?.profile)
        var decision = sceneClassifier.classify(
            SceneClassifier.Input(
                result = firstPass,
                faceCount = ai.faceCount,
                faceAreaRatio = ai.faceAreaRatio,
                labels = ai.sceneLabels,
            ),
        )

        // Re-run the composition with the new scene profile when the scene changed.
        val composition = if (decision.scene != sceneDecision?.scene) {
            // Recomputes the composition with the newly chosen scene's profile and classifies
            // again from that refined result. The second decision is kept even if it names yet
            // another scene, so a frame gets at most two passes.
            classic.analyze(frame, subject, ai.subjectConfidence, decision.scene.profile).also { profileRefined ->
                decision = sceneClassifier.classify(
                    SceneClassifier.Input(
                        result = profileRefined,
                        faceCount = ai.faceCount,
                        faceAreaRatio = ai.faceAreaRatio,
                        labels = ai.sceneLabels,
                    ),
                )
            }
        } else {
            firstPass
        }
        // Stored after any reclassification, so the next frame's first pass starts from the
        // refined scene.
        sceneDecision = decision

        // Height is coerced to at least 1 to avoid dividing by zero. Dividing the Int width by a
        // Float height gives a Float, so 1080x1920 yields 0.5625.
        val portrait = portraitEngine.analyze(
            face = ai.face,
            landmarks = ai.landmarks,
            person = ai.subject,
            maskRows = ai.maskRows,
            frameAspect = frame.width / frame.height.coerceAtLeast(1).toFloat(),
            bodyLandmarks = ai.bodyLandmarks,
        )
        // A null guide yields no portrait hints.
        val portraitHints = portrait?.let(::portraitHints).orEmpty()
        // Portrait hints come first, so `distinctBy` keeps them over composition hints of the same
        // kind. A portrait MOVE_CLOSER at 0.65 replaces the composition's MOVE_CLOSER.
        val hints = (portraitHints + composition.hints).distinctBy { it.kind }
        return composition.copy(
            hints = hints,
            analysisMillis = composition.analysisMillis + ai.inferenceMs,
            aiEngine = ai.engine,
            aiStatus = ai.status,
            aiSubject = ai.subject,
            aiFace = ai.face,
            aiSceneLabel = ai.sceneLabel,
            aiSceneConfidence = ai.sceneConfidence,
            aiFps = ai.fps,
            aiInferenceMs = ai.inferenceMs,
            aiModelsReady = ai.ready,
            aiModelsTotal = OnDeviceModels.MODEL_COUNT,
            scene = decision.scene,
            sceneConfidence = decision.confidence,
            sceneReason = decision.reasons.joinToString(", "),
            sceneScores = decision.scores,
            portrait = portrait,
        )
    }

    /**
     * Walks the advice in order. Several advices can map to one kind, for example STEP_CLOSER and
     * USE_CLOSE_CROP both map to MOVE_CLOSER; `addHint` keeps only the first of these.
     */
    private fun portraitHints(guide: PortraitGuide): List<GuidanceHint> =
        buildList(3) {
            guide.advice.forEach { advice ->
                val kind = when (advice) {
                    PoseAdvice.TURN_HEAD_LEFT -> HintKind.TURN_LEFT
                    PoseAdvice.TURN_HEAD_RIGHT -> HintKind.TURN_RIGHT
                    PoseAdvice.CHIN_UP -> HintKind.CHIN_UP
                    PoseAdvice.CHIN_DOWN -> HintKind.CHIN_DOWN
                    PoseAdvice.LEVEL_HEAD -> HintKind.LEVEL_HEAD
                    PoseAdvice.LEVEL_SHOULDERS -> HintKind.LEVEL_SHOULDERS
                    PoseAdvice.ADD_HEADROOM -> HintKind.MOVE_DOWN
                    PoseAdvice.STEP_BACK -> HintKind.MOVE_FARTHER
                    PoseAdvice.STEP_CLOSER -> HintKind.MOVE_CLOSER
                    PoseAdvice.HAND_TO_JAW -> HintKind.HAND_TO_JAW
                    PoseAdvice.USE_MEDIUM_CROP, PoseAdvice.USE_CLOSE_CROP -> HintKind.MOVE_CLOSER
                    PoseAdvice.USE_FULL_CROP -> HintKind.MOVE_FARTHER
                }
                val confidence = when (kind) {
                    // HAND_TO_JAW gets a lower confidence than the head and framing hints.
                    HintKind.HAND_TO_JAW -> 0.45f
                    else -> 0.65f
                }
                addHint(kind, confidence)
                // Stops once three distinct hints exist, so any later advice is ignored.
                if (size >= 3) return@buildList
            }
        }

    private fun MutableList<GuidanceHint>.addHint(kind: HintKind, confidence: Float) {
        // Duplicate kinds keep the first hint added.
        if (any { it.kind == kind }) return
        add(GuidanceHint(kind, confidence))
    }

    fun reset() {
        classic.reset()
        models.reset()
        sceneClassifier.reset()
        sceneDecision = null
    }

    /**
     * Only the models hold resources to release here; the engines are simply dropped.
     */
    override fun close() = models.close()
}
