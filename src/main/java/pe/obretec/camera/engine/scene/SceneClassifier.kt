/*
 * Scores one frame against nine scene kinds and returns the best one with a confidence and
 * diagnostic reasons. classify first turns raw composition metrics into 0..1 features with ramp.
 * It then builds a weighted sum for each kind, mixing in label votes from SceneTaxonomy. Next it
 * clamps the sums and applies face, darkness and label priors. Finally it optionally blends them
 * with the previous frame's scores. The blend state lives in the instance, so each frame stream
 * needs its own classifier, or a reset call between streams.
 */
package pe.obretec.camera.engine.scene

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import pe.obretec.camera.model.CompositionResult
import pe.obretec.camera.model.SceneDecision
import pe.obretec.camera.model.SceneKind
import pe.obretec.camera.model.SceneLabelHint

/**
 * Heuristic scene classifier: composition metrics and face counts are combined
 * with optional label votes into per-scene scores, optionally smoothed over frames.
 */
class SceneClassifier {

    /**
     * faceCount is clamped to zero or more before use. faceAreaRatio only feeds portrait and
     * group. Labels feed both the votes and the topLabel reason.
     */
    data class Input(
        val result: CompositionResult,
        val faceCount: Int = 0,
        val faceAreaRatio: Float = 0f,
        val labels: List<SceneLabelHint> = emptyList()
    )

    /**
     * Holds the last smoothed score map. It is null until the first call with smooth = true, and
     * again after reset.
     */
    private var previousScores: Map<SceneKind, Float>? = null

    /**
     * After reset, the next smoothed call uses the current frame's scores unblended and stores
     * them as the new baseline.
     */
    fun reset() {
        previousScores = null
    }

    fun classify(input: Input, smooth: Boolean = true): SceneDecision {
        val r = input.result
        val faces = input.faceCount.coerceAtLeast(0)
        val labelVotes = SceneTaxonomy.votes(input.labels)

        val horizonConf = r.horizonConfidence.coerceIn(0f, 1f)
        // Peaks at horizonY 0.382 and falls to zero at 0.30 away. For example, horizonY 0.532
        // gives 1 - 0.15/0.30 = 0.5. A missing horizon gives 0.
        val horizonPos = r.horizonY?.let { 1f - (abs(it - 0.382f) / 0.30f).coerceIn(0f, 1f) } ?: 0f
        val skinPresent = ramp(r.skinRatio, 0.015f, 0.16f)
        val singleFace = if (faces == 1) 1f else 0f
        // multiFace is 0 for two faces, 0.5 for three and 1 for four or more. One face counts only
        // through singleFace.
        val multiFace = ramp(faces.toFloat(), 2f, 4f)

        val lowSkin = 1f - ramp(r.skinRatio, 0.02f, 0.14f)
        val lowBorder = 1f - ramp(r.borderDetail, 0.05f, 0.22f)
        // Positive only when the center has more detail than the border. A gap of 0.105 maps to
        // 0.5.
        val centerVsBorder = ramp((r.centerDetail - r.borderDetail).coerceIn(-1f, 1f), 0.01f, 0.2f)
        val satMean = ramp(r.saturationMean, 0.18f, 0.55f)
        val warmRatio = ramp(r.warmRatio, 0.08f, 0.45f)
        val greenBlue = ramp(r.greenRatio + r.blueRatio, 0.12f, 0.7f)
        val darkRatio = ramp(r.darkRatio, 0.25f, 0.75f)
        val lightHighlights = ramp(r.highlightRatio, 0.004f, 0.08f)
        val brightDark = 1f - ramp(r.meanLuminance, 0.1f, 0.42f)
        val edges = ramp(r.edgeDensity, 0.03f, 0.18f)
        val verticals = ramp(r.verticalLines.toFloat(), 1f, 4f)
        val symmetry = r.symmetry.coerceIn(0f, 1f)
        val subjectArea = r.subject.area.coerceIn(0f, 1f)
        // A subject at centerX 0.65 gives 1 - 0.15/0.30 = 0.5. At 0.2 or 0.8 and beyond it gives
        // 0.
        val subjectCentered = (1f - (abs(r.subject.centerX - 0.5f) / 0.30f)).coerceIn(0f, 1f)
        val noStrongHorizon = 1f - horizonConf

        val scores = mutableMapOf<SceneKind, Float>()

        // PORTRAIT: a single face, skin and a centered, sizeable subject.
        val portraitFaceAndBalance = (singleFace * 0.40f + skinPresent * 0.14f + ramp(r.skinRatio, 0.12f, 0.35f) * 0.10f + ramp(input.faceAreaRatio, 0.02f, 0.18f) * 0.12f + noStrongHorizon * 0.06f + subjectCentered * 0.06f + ramp(subjectArea, 0.1f, 0.4f) * 0.06f + ramp(subjectArea, 0.25f, 0.6f) * 0.06f)
        // With two or more faces this 0.4 factor applies here and again after clamping, so
        // portrait is scaled by 0.16 overall.
        scores[SceneKind.PORTRAIT] = (
            portraitFaceAndBalance +
                labelVotes[SceneKind.PORTRAIT].orZero() * 0.06f
            ).let { if (faces >= 2) it * 0.4f else it }

        // GROUP: two or more faces.
        val groupBalance = (multiFace * 0.46f + ramp(faces.toFloat(), 1f, 3f) * 0.14f + ramp(input.faceAreaRatio, 0.03f, 0.22f) * 0.10f + skinPresent * 0.08f + (1f - 0.5f * subjectCentered) * 0.07f + noStrongHorizon * 0.05f)
        // Zero or one face scales group by 0.30 here. Zero faces then scales it by 0.35 again
        // after clamping.
        scores[SceneKind.GROUP] = (
            groupBalance +
                labelVotes[SceneKind.GROUP].orZero() * 0.10f
            ).let { if (faces <= 1) it * 0.30f else it }

        // LANDSCAPE: horizon, green/blue and edges, damped when much skin is visible.
        val landscapeHeuristic =
            (horizonConf * 0.30f + horizonPos * 0.12f + greenBlue * 0.15f + edges * 0.08f + lowSkin * 0.10f + (if (faces == 0) 1f else 0f) * 0.10f + labelVotes[SceneKind.LANDSCAPE].orZero() * 0.15f)
        // Skin at or above 0.3 keeps 45% of the landscape score. Skin of 0.225 keeps 1 - 0.5 *
        // 0.55 = 0.725.
        val skinPenalty = 1f - ramp(r.skinRatio, 0.15f, 0.3f) * 0.55f
        scores[SceneKind.LANDSCAPE] = landscapeHeuristic * skinPenalty

        // ARCHITECTURE: strong vertical structure; no person required.
        scores[SceneKind.ARCHITECTURE] =
            (verticals * 0.27f + edges * 0.16f + symmetry * 0.12f + horizonConf * 0.08f + lowSkin * 0.10f + (1f - greenBlue) * 0.07f + (if (faces == 0) 1f else 0f) * 0.05f + labelVotes[SceneKind.ARCHITECTURE].orZero() * 0.15f)

        // FOOD: warm/saturated close-up without a dominant face or strong horizon.
        scores[SceneKind.FOOD] =
            (warmRatio * 0.18f + satMean * 0.12f + noStrongHorizon * 0.10f + centerVsBorder * 0.14f + subjectCentered * 0.10f + lowSkin * 0.08f + (if (faces == 0) 1f else 0f) * 0.05f + labelVotes[SceneKind.FOOD].orZero() * 0.23f)

        // PETS: weak heuristic, relies mostly on labels plus edges and center detail.
        scores[SceneKind.PETS] =
            (labelVotes[SceneKind.PETS].orZero() * 0.40f + warmRatio * 0.13f + edges * 0.10f + noStrongHorizon * 0.08f + subjectCentered * 0.09f + lowSkin * 0.08f + ramp(r.centerDetail, 0.02f, 0.15f) * 0.12f)

        // PRODUCT: centered compact subject, low border clutter, labels.
        scores[SceneKind.PRODUCT] =
            (labelVotes[SceneKind.PRODUCT].orZero() * 0.32f + lowBorder * 0.18f + centerVsBorder * 0.14f + subjectCentered * 0.10f + lowSkin * 0.08f + ramp(subjectArea, 0.06f, 0.35f) * 0.08f + noStrongHorizon * 0.10f)

        // NIGHT: dark + highlight-heavy field.
        scores[SceneKind.NIGHT] =
            (darkRatio * 0.42f + lightHighlights * 0.18f + brightDark * 0.15f + noStrongHorizon * 0.10f + labelVotes[SceneKind.NIGHT].orZero() * 0.15f)

        // ARTWORK: saturated, symmetric field, labels.
        scores[SceneKind.ARTWORK] =
            (labelVotes[SceneKind.ARTWORK].orZero() * 0.30f + satMean * 0.18f + edges * 0.12f + noStrongHorizon * 0.10f + symmetry * 0.08f + warmRatio * 0.10f + lowSkin * 0.12f)

        // Clamp each score, then apply priors (face presence strongly separates portrait/group).
        scores.replaceAll { _, v -> v.coerceIn(0f, 1f) }
        // The priors run after clamping, so the 0.55 group floor lifts group above any sum its
        // heuristic gave.
        if (faces >= 2) {
            scores[SceneKind.PORTRAIT] = scores.getValue(SceneKind.PORTRAIT) * 0.4f
            scores[SceneKind.GROUP] = max(scores.getValue(SceneKind.GROUP), 0.55f)
        }
        if (faces == 0) {
            scores[SceneKind.GROUP] = scores.getValue(SceneKind.GROUP) * 0.35f
        }
        // Night vs landscape bimodality
        if (r.darkRatio >= 0.55f && faces == 0) {
            scores[SceneKind.NIGHT] = (scores.getValue(SceneKind.NIGHT) + 0.2f).coerceAtMost(1f)
            scores[SceneKind.LANDSCAPE] = scores.getValue(SceneKind.LANDSCAPE) * 0.55f
            scores[SceneKind.ARCHITECTURE] = scores.getValue(SceneKind.ARCHITECTURE) * 0.75f
        }
        // Labels can break food vs pets vs product ties
        if ((labelVotes[SceneKind.PETS] ?: 0f) >= 0.9f) {
            scores[SceneKind.FOOD] = scores.getValue(SceneKind.FOOD) * 0.55f
        }
        if ((labelVotes[SceneKind.FOOD] ?: 0f) >= 0.9f) {
            scores[SceneKind.PETS] = scores.getValue(SceneKind.PETS) * 0.55f
            scores[SceneKind.PRODUCT] = scores.getValue(SceneKind.PRODUCT) * 0.7f
        }
        if ((labelVotes[SceneKind.PRODUCT] ?: 0f) >= 0.9f) {
            scores[SceneKind.FOOD] = scores.getValue(SceneKind.FOOD) * 0.55f
        }

        // Exponential blend with weight 0.38 on the current frame. For example, previous 0.5 and
        // current 0.9 give 0.31 + 0.342 = 0.652. A kind missing from the previous map falls back
        // to its current value.
        val smoothed = if (smooth && previousScores != null) {
            val alpha = 0.38f
            scores.mapValues { (kind, value) ->
                val prev = previousScores?.get(kind) ?: value
                prev * (1f - alpha) + value * alpha
            }
        } else {
            scores
        }
        // With smooth = false, the stored state is left untouched, so smoothed streams are not
        // disturbed by one-off calls.
        if (smooth) previousScores = smoothed

        // The map always holds nine kinds, so first() has an entry. The sort is stable, so equal
        // scores keep the insertion order, with portrait first.
        val ranked = smoothed.entries.sortedByDescending { it.value }
        val top = ranked.first()
        val second = ranked.getOrNull(1)

        val margin = (top.value - (second?.value ?: 0f)).coerceAtLeast(0f)
        // The margin is doubled before weighting. For example, top 0.7 and second 0.5 give 0.385 +
        // 0.18 = 0.565.
        val confidence = (top.value * 0.55f + margin * 0.45f * 2f).coerceIn(0f, 1f)

        return SceneDecision(
            scene = top.key,
            confidence = confidence,
            scores = smoothed,
            reasons = reasons(top.key, input, r, faces, labelVotes)
        )
    }

    /**
     * Reports raw input metrics, not scores, plus the label vote of the chosen scene.
     */
    private fun reasons(
        scene: SceneKind,
        input: Input,
        r: CompositionResult,
        faces: Int,
        labelVotes: Map<SceneKind, Float>
    ): List<String> = buildList {
        add("faces=$faces")
        add("skin=${fmt(r.skinRatio)}")
        add("horizon=${fmt(r.horizonConfidence)}")
        add("verticalLines=${r.verticalLines}")
        add("edge=${fmt(r.edgeDensity)}")
        add("dark=${fmt(r.darkRatio)}")
        if (input.labels.isNotEmpty()) {
            // Takes the first label in list order, which is not necessarily the highest-scored
            // one.
            add("topLabel=${input.labels.first().label}@${fmt(input.labels.first().score)}")
        }
        // Omitted when the chosen scene got no positive vote.
        labelVotes[scene].orZero().takeIf { it > 0f }?.let { add("labelVote=${fmt(it)}") }
    }

    /**
     * Locale.US keeps the decimal point a dot whatever the device locale is.
     */
    private fun fmt(v: Float) = String.format(Locale.US, "%.3f", v)

    // Linear 0..1 ramp between lo and hi; a step at hi when the range is empty.
    private fun ramp(v: Float, lo: Float, hi: Float): Float {
        // With hi equal to or below lo, the ramp is a step: 0 below hi and 1 at or above it.
        if (hi <= lo) return if (v >= hi) 1f else 0f
        return ((v - lo) / (hi - lo)).coerceIn(0f, 1f)
    }
}

/**
 * Treats a missing vote as zero, so unlabeled kinds add nothing from labels.
 */
private fun Float?.orZero(): Float = this ?: 0f
