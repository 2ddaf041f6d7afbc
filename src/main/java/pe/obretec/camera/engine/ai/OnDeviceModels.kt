/*
 * Runs up to four MediaPipe vision models over preview frames and merges their latest outputs into
 * one immutable Snapshot per call. analyze() loads every model on its first call, converts the
 * ARGB frame to a bitmap, and runs each loaded model on its own cadence keyed by a shared tick
 * counter. Results land in per-task cache fields that snapshot() copies out, so slower tasks keep
 * reporting their last values between refreshes. A task that throws at runtime closes its model,
 * clears its cache and marks its Health FAILED, and later calls skip it. analyze, reset and close
 * all hold one lock, so they never interleave.
 */
package pe.obretec.camera.engine.ai

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.imageclassifier.ImageClassifier
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import java.io.Closeable
import java.nio.ByteOrder
import kotlin.math.min
import pe.obretec.camera.engine.ImageFrame
import pe.obretec.camera.model.AiEngineMode
import pe.obretec.camera.model.Point01
import pe.obretec.camera.model.RectF01
import pe.obretec.camera.model.RowSpan
import pe.obretec.camera.model.SceneLabelHint

/**
 * All on-device models behind one object, backed by MediaPipe Tasks (vision).
 *
 * Models (loaded from [assetDir]):
 *  - selfie_segmenter            -> confidence mask (subject box, coverage, row spans)
 *  - face_landmarker.task        -> face landmarks, dominant face box, face count
 *  - pose_landmarker_lite.task   -> body landmarks, body box, full-body visibility
 *  - efficientnet_lite0 + labels -> scene label hints
 *
 * A model that fails to load or run is reported per task and the
 * remaining models keep working.
 */
class OnDeviceModels(
    context: Context,
    private val assetDir: String = "models"
) : Closeable {

    /**
     * Application context, used for asset access and model creation, so this long-lived object
     * does not keep a shorter-lived Activity context reachable.
     */
    private val appContext = context.applicationContext
    /**
     * Guards every mutable field below; analyze, reset and close each synchronize on it.
     */
    private val lock = Any()

    /**
     * A task is NOT_LOADED until ensureInitialized runs, then READY or FAILED; READY can later
     * become FAILED on a runtime error, but nothing sets a task back to READY.
     */
    enum class State { NOT_LOADED, READY, FAILED }

    /**
     * Built fresh for each analyze call from the cache fields, so face, pose and scene values may
     * come from an earlier tick than the segmenter values; ready is the count of READY tasks when
     * the call started.
     */
    data class Snapshot(
        // primary subject from the segmenter mask (null when not ready / empty)
        val subject: RectF01? = null,
        val subjectCoverage: Float = 0f,      // fraction of frame the mask covers
        val subjectConfidence: Float = 0f,
        // dominant face
        val face: RectF01? = null,
        val landmarks: List<Point01> = emptyList(),
        // landmark count of the first detected face
        val faceLandmarks: Int = 0,
        // body landmarks
        val bodyLandmarks: List<Point01> = emptyList(),
        // box around every body landmark
        val body: RectF01? = null,
        val bodyLandmarkCount: Int = 0,
        val bodyMs: Long = 0L,
        val bodyFullVisible: Boolean = false, // shoulder->ankle chain visible
        // per-scanline subject spans (segmenter mask band), top->bottom
        val maskRows: List<RowSpan> = emptyList(),
        val faceCount: Int = 0,
        val faceAreaRatio: Float = 0f,
        val sceneLabel: String? = null,
        val sceneConfidence: Float = 0f,
        val sceneLabels: List<SceneLabelHint> = emptyList(),
        val inferenceMs: Long = 0L,           // worker time of the last full tick
        val segmenterMs: Long = 0L,
        val faceMs: Long = 0L,
        val sceneMs: Long = 0L,
        val fps: Float = 0f,
        val engine: AiEngineMode = AiEngineMode.CLASSIC_FALLBACK,
        val status: String? = null,
        val ready: Int = 0
    )

    /**
     * Output of maskToBox; coverage and rows are filled in even when box is rejected as null.
     */
    private data class MaskResult(val box: RectF01?, val coverage: Float, val rows: List<RowSpan>)

    /**
     * reason is a short error text, set only for FAILED.
     */
    data class Health(val state: State, val reason: String? = null)

    /**
     * Set true before any model loads, so loading runs at most once per instance, whatever the
     * outcome of each model.
     */
    private var initialized = false
    private var segHealth = Health(State.NOT_LOADED)
    private var faceHealth = Health(State.NOT_LOADED)
    private var poseHealth = Health(State.NOT_LOADED)
    private var sceneHealth = Health(State.NOT_LOADED)

    // MediaPipe Tasks landmarkers/classifier, all RunningMode.IMAGE (synchronous).
    private var segmenter: ImageSegmenter? = null
    /**
     * A null reference means not loaded, failed or closed; analyze skips null models through
     * ?.let.
     */
    private var faceLandmarker: FaceLandmarker? = null
    private var poseLandmarker: PoseLandmarker? = null
    private var classifier: ImageClassifier? = null

    /**
     * Trimmed, non-blank lines of the labels asset, or empty when it cannot be read; consulted
     * only when the classifier returns a blank category name.
     */
    private var labels: List<String> = emptyList()

    // per-task cached outputs + cadence counter
    private var tick = 0L
    /**
     * Each cache field is written only by its task runner, that task's failure handler or reset,
     * and read by snapshot(), so values persist until their task runs again.
     */
    private var lastFace: RectF01? = null       // dominant face
    private var lastLandmarks: List<Point01> = emptyList()
    private var lastFaceLandmarks = 0           // landmark count of the first face
    private var lastMaskRows: List<RowSpan> = emptyList()
    private var lastBodyLandmarks: List<Point01> = emptyList()
    private var lastBody: RectF01? = null       // box around the pose landmarks
    private var lastBodyCount = 0
    private var lastBodyFullVisible = false
    private var lastFaceCount = 0
    private var lastFaceAreaRatio = 0f
    private var lastSceneLabel: String? = null
    private var lastSceneConfidence = 0f
    private var lastSceneLabels: List<SceneLabelHint> = emptyList()
    private var lastSubject: RectF01? = null
    private var lastCoverage = 0f
    private var lastSubjectConfidence = 0f

    // rolling timings + fps (EMA so the debug HUD does not flicker)
    private var emaInferenceMs = 0f
    private var emaSegmenterMs = 0f
    private var emaFaceMs = 0f
    private var emaBodyMs = 0f
    private var emaSceneMs = 0f
    /**
     * Smoothed milliseconds between analyze calls, the basis of fps().
     */
    private var emaIntervalMs = 0f
    /**
     * 0 means no earlier call; reset() restores 0 so no interval is measured across the reset gap.
     */
    private var lastCallAt = 0L

    /**
     * Process one preview frame. Segmenter runs every call; face/pose every
     * second call; the classifier only every 8th. Returns a coherent snapshot
     * (cached sub-results persist between their refresh calls).
     */
    fun analyze(frame: ImageFrame): Snapshot = synchronized(lock) {
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the interval.
        val now = SystemClock.elapsedRealtime()
        // The first call only records its time; intervals are measured from the second call on.
        if (lastCallAt > 0) {
            // The 1 ms floor keeps fps finite when two calls land in the same millisecond.
            val interval = (now - lastCallAt).toFloat().coerceAtLeast(1f)
            // Weights 0.8/0.2: with an average of 33 ms and a new interval of 50 ms, the result is
            // 26.4 + 10 = 36.4 ms, about 27.5 fps.
            emaIntervalMs = if (emaIntervalMs <= 0f) interval else emaIntervalMs * 0.8f + interval * 0.2f
        }
        lastCallAt = now

        // Models load on the first call, on the caller's thread and under the lock, so that call
        // also pays the load time.
        ensureInitialized()

        // Counted after loading, so tasks disabled by runtime failures on earlier calls are
        // already excluded.
        val readyCount = listOf(segHealth, faceHealth, poseHealth, sceneHealth)
            .count { it.state == State.READY }
        val failures = listOf(
            "segmenter" to segHealth,
            "face" to faceHealth,
            "pose" to poseHealth,
            "scene" to sceneHealth
        ).filter { it.second.state == State.FAILED }

        // With no usable model, bitmap conversion is skipped; the status joins each failed task's
        // name and reason.
        if (readyCount == 0) {
            return Snapshot(
                inferenceMs = emaInferenceMs.toLong(),
                fps = fps(),
                engine = AiEngineMode.CLASSIC_FALLBACK,
                status = failures.joinToString("; ") { "${it.first}: ${it.second.reason}" }
                    .ifBlank { "no models loaded" }
            )
        }

        // createBitmap reads width*height ints from frame.argb and throws if the array or size is
        // unusable, which is caught just below.
        val bitmap = try {
            Bitmap.createBitmap(
                frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888
            )
        } catch (t: Throwable) {
            // A conversion failure returns the cached results without advancing tick, and reports
            // AI_PARTIAL even when every model is ready.
            return snapshot(AiEngineMode.AI_PARTIAL, failures, readyCount, 0L)
        }
        // One MPImage is shared by every model run in this tick.
        val mpImage = BitmapImageBuilder(bitmap).build()
        var workMs = 0L
        try {
            // The segmenter runs on every tick that reaches this point.
            segmenter?.let { seg ->
                val n = timed { runSegmenter(seg, mpImage) }
                workMs += n
                emaSegmenterMs = ema(emaSegmenterMs, n)
            }
            // tick starts at 0, so face, pose and scene all run on the first call; after that,
            // face and pose run on ticks 0, 2, 4 and scene on 0, 8, 16, so tick 8 runs all four.
            if (tick % FACE_EVERY == 0L) {
                faceLandmarker?.let { fl ->
                    val n = timed { runFace(fl, mpImage) }
                    workMs += n
                    emaFaceMs = ema(emaFaceMs, n)
                }
            }
            if (tick % POSE_EVERY == 0L) {
                poseLandmarker?.let { pl ->
                    val n = timed { runPose(pl, mpImage) }
                    workMs += n
                    emaBodyMs = ema(emaBodyMs, n)
                }
            }
            if (tick % SCENE_EVERY == 0L) {
                classifier?.let { ic ->
                    val n = timed { runScene(ic, mpImage) }
                    workMs += n
                    emaSceneMs = ema(emaSceneMs, n)
                }
            }
        } finally {
            // The finally block frees the image and the bitmap even if a runner throws, and still
            // advances tick so the cadence moves on.
            mpImage.close()
            bitmap.recycle()
            tick++
        }
        // workMs counts only the models run this tick, so the average mixes segmenter-only ticks
        // with full ticks; an average of 20 ms and a new sample of 40 ms give 14 + 12 = 26 ms.
        emaInferenceMs = if (emaInferenceMs <= 0f) workMs.toFloat() else emaInferenceMs * 0.7f + workMs * 0.3f

        // readyCount was taken before the runners, so a task that fails during this tick changes
        // the mode only from the next call.
        val engine = if (readyCount == MODEL_COUNT) AiEngineMode.AI_ON_DEVICE else AiEngineMode.AI_PARTIAL
        return snapshot(engine, failures, readyCount, workMs)
    }

    /**
     * The runners replace the cached lists rather than mutating them, so the Snapshot can share
     * them; inferenceMs is this tick's work time when above 0 ms, otherwise the average; status is
     * null when no task has failed.
     */
    private fun snapshot(
        engine: AiEngineMode,
        failures: List<Pair<String, Health>>,
        ready: Int,
        workMs: Long
    ): Snapshot = Snapshot(
        subject = lastSubject,
        subjectCoverage = lastCoverage,
        subjectConfidence = lastSubjectConfidence,
        face = lastFace,
        landmarks = lastLandmarks,
        faceLandmarks = lastFaceLandmarks,
        bodyLandmarks = lastBodyLandmarks,
        body = lastBody,
        bodyLandmarkCount = lastBodyCount,
        bodyMs = emaBodyMs.toLong(),
        bodyFullVisible = lastBodyFullVisible,
        maskRows = lastMaskRows,
        faceCount = lastFaceCount,
        faceAreaRatio = lastFaceAreaRatio,
        sceneLabel = lastSceneLabel,
        sceneConfidence = lastSceneConfidence,
        sceneLabels = lastSceneLabels,
        inferenceMs = if (workMs > 0L) workMs else emaInferenceMs.toLong(),
        segmenterMs = emaSegmenterMs.toLong(),
        faceMs = emaFaceMs.toLong(),
        sceneMs = emaSceneMs.toLong(),
        fps = fps(),
        engine = engine,
        status = failures.joinToString("; ") { "${it.first}: ${it.second.reason}" }.ifBlank { null },
        ready = ready
    )

    /**
     * Converts the smoothed interval to a rate, for example 40 ms gives 25 fps; 0 until two calls
     * have been seen.
     */
    private fun fps(): Float = if (emaIntervalMs > 0f) 1000f / emaIntervalMs else 0f

    /**
     * Millisecond resolution, so a run that takes under 1 ms reports 0.
     */
    private inline fun timed(block: () -> Unit): Long {
        val started = SystemClock.elapsedRealtime()
        block()
        return SystemClock.elapsedRealtime() - started
    }

    /**
     * Labels load first, then each model independently, so one model failing does not stop the
     * others from loading.
     */
    private fun ensureInitialized() {
        if (initialized) return
        initialized = true

        labels = loadLabels()

        // body subject (selfie segmentation confidence mask)
        segHealth = if (usesTranslatedArm()) {
            // On an x86 device running ARM libraries through translation, the segmenter is never
            // created and is marked FAILED up front, while the other three models still load.
            Log.w(TAG, "segmenter skipped: ARM JNI is running through x86_64 translation")
            Health(State.FAILED, "emulador: el delegado GL del segmentador aborta (SIGABRT)")
        } else loadModel(MODEL_SEGMENTER) {
            // IMAGE mode makes segment() synchronous; only confidence masks are requested, and
            // runSegmenter reads the first one.
            val options = ImageSegmenter.ImageSegmenterOptions.builder()
                .setBaseOptions(baseOptions(MODEL_SEGMENTER))
                .setRunningMode(RunningMode.IMAGE)
                .setOutputConfidenceMasks(true)
                .setOutputCategoryMask(false)
                .build()
            segmenter = ImageSegmenter.createFromOptions(appContext, options)
        }

        // dense face + mesh
        faceHealth = loadModel(MODEL_FACE) {
            // Up to four faces are reported; runFace counts them and picks the largest as
            // dominant.
            val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(baseOptions(MODEL_FACE))
                .setRunningMode(RunningMode.IMAGE)
                .setNumFaces(4)               // up to four faces
                .setMinFaceDetectionConfidence(0.5f)
                .setMinFacePresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .setOutputFaceBlendshapes(false)
                .setOutputFacialTransformationMatrixes(false)
                .build()
            faceLandmarker = FaceLandmarker.createFromOptions(appContext, options)
        }

        // full-body skeleton
        poseHealth = loadModel(MODEL_POSE) {
            // Only one pose is requested, and runPose reads only the first result.
            val options = PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(baseOptions(MODEL_POSE))
                .setRunningMode(RunningMode.IMAGE)
                .setNumPoses(1)
                .setMinPoseDetectionConfidence(0.5f)
                .setMinPosePresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .setOutputSegmentationMasks(false)   // the selfie segmenter provides the mask
                .build()
            poseLandmarker = PoseLandmarker.createFromOptions(appContext, options)
        }

        // scene / content label hints
        sceneHealth = loadModel(MODEL_SCENE) {
            // A score threshold of 0 means the three highest-scoring categories come back however
            // low their scores are.
            val options = ImageClassifier.ImageClassifierOptions.builder()
                .setBaseOptions(baseOptions(MODEL_SCENE))
                .setRunningMode(RunningMode.IMAGE)
                .setMaxResults(3)
                .setScoreThreshold(0.0f)
                .build()
            classifier = ImageClassifier.createFromOptions(appContext, options)
        }

        Log.i(
            TAG,
            "model load: segmenter=${segHealth.state} face=${faceHealth.state} " +
                "pose=${poseHealth.state} scene=${sceneHealth.state} labels=${labels.size}"
        )
    }

    /**
     * Asset paths are relative to the APK assets root, for example models/face_landmarker.task.
     */
    private fun baseOptions(asset: String) = BaseOptions.builder()
        .setModelAssetPath("$assetDir/$asset")
        .setDelegate(Delegate.CPU)   // CPU delegate for every model
        .build()

    /**
     * Inline, so the create lambda can assign this instance's model fields; the asset is checked
     * first so a missing file gets a clear reason, and READY is returned only if create returns
     * normally.
     */
    private inline fun loadModel(asset: String, create: () -> Unit): Health {
        val path = "$assetDir/$asset"
        if (!hasAsset(path)) {
            Log.w(TAG, "missing asset: $path")
            return Health(State.FAILED, "asset ausente: $path")
        }
        return try {
            create()
            Health(State.READY)
        } catch (t: Throwable) {
            // Corrupt / unsupported model: record and keep going. Never crash.
            Log.w(TAG, "cannot load $path", t)
            Health(State.FAILED, reason(t, path))
        }
    }

    /**
     * Opens and immediately closes the asset; any exception, not only a missing file, counts as
     * absent.
     */
    private fun hasAsset(path: String): Boolean = try {
        appContext.assets.open(path).use { true }
    } catch (_: Throwable) {
        false
    }

    // ---- native ABI guard -------------------------------------------------

    /** True when an x86 device runs this app's ARM native libraries through translation. */
    private fun usesTranslatedArm(): Boolean {
        // Returns false at once when the device lists no x86 ABI; otherwise it checks whether the
        // installed native library folder's name starts with "arm", for example a directory ending
        // in /arm64 on an x86_64 device.
        val supported = Build.SUPPORTED_ABIS
        if (supported.none { it.startsWith("x86") }) return false
        return try {
            appContext.applicationInfo.nativeLibraryDir.orEmpty()
                .substringAfterLast('/')
                .startsWith("arm")
        } catch (_: Throwable) {
            false
        }
    }

    // ---- segmenter --------------------------------------------------------

    private fun runSegmenter(model: ImageSegmenter, image: MPImage) {
        // If segment() throws, the segmenter is disabled for the rest of this instance's life and
        // this call returns.
        val result = runCatching { model.segment(image) }
            .onFailure { failSegmenter(it) }
            .getOrNull() ?: return
        val mask = result.confidenceMasks().orElse(emptyList()).firstOrNull()
        if (mask == null) {
            failSegmenter(IllegalStateException("no confidence mask returned"))
            return
        }
        try {
            val parsed = maskToBox(mask)
            lastSubject = parsed.box
            lastCoverage = parsed.coverage
            // Confidence rises with coverage up to a cap: coverage 0.10 gives 0.55 + 0.20 = 0.75,
            // and any coverage of 0.20 or more gives 0.95.
            lastSubjectConfidence = if (parsed.box != null) {
                (0.55f + min(0.40f, parsed.coverage * 2f)).coerceIn(0f, 1f)
            } else 0f
            lastMaskRows = parsed.rows
        } catch (t: Throwable) {
            failSegmenter(t)
        } finally {
            // The mask is closed whether parsing succeeds or throws.
            mask.close()
        }
    }

    /**
     * Disabling is permanent, and the subject caches are cleared so snapshots stop reporting the
     * last good subject.
     */
    private fun failSegmenter(t: Throwable) {
        segHealth = Health(State.FAILED, reason(t, MODEL_SEGMENTER))
        segmenter?.close()
        segmenter = null
        lastSubject = null
        lastCoverage = 0f
        lastSubjectConfidence = 0f
        lastMaskRows = emptyList()
        Log.w(TAG, "segmenter disabled after runtime failure", t)
    }

    /**
     * Mask box (normalized) + coverage + per-row span, by reading the
     * [MPImage]'s float buffer directly. A pixel counts as "subject" when
     * its confidence is >= 0.5. Returns a null box when the subject covers
     * less than 1% (or more than 98%) of the frame, or when the box is
     * tiny -- a degenerate mask is worse than no subject.
     */
    private fun maskToBox(mask: MPImage): MaskResult {
        // Empty masks give a null box, zero coverage and no rows, not an error.
        val width = mask.width
        val height = mask.height
        if (width <= 0 || height <= 0) return MaskResult(null, 0f, emptyList())

        // The raw bytes are read in native order and viewed as one float per pixel, row-major, so
        // pixel (x, y) is at index y*width + x.
        val buffer = ByteBufferExtractor.extract(mask)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        val needed = width * height
        // A short buffer throws; runSegmenter catches it and disables the segmenter.
        if (buffer.remaining() < needed) {
            throw IllegalStateException("mask buffer ${buffer.remaining()} < $needed")
        }

        // These start values mean "no subject pixel seen": any hit lowers the minimums below
        // width/height and raises the maximums above -1.
        var minX = width
        var minY = height
        var maxX = -1
        var maxY = -1
        var pixels = 0
        // Per-row extents use the same start values, so a row with no hit keeps rowMax < rowMin.
        val rowMin = IntArray(height) { width }
        val rowMax = IntArray(height) { -1 }
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                // The 0.5 threshold is inclusive.
                if (buffer.get(row + x) >= 0.5f) {
                    pixels++
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                    if (x < rowMin[y]) rowMin[y] = x
                    if (x > rowMax[y]) rowMax[y] = x
                }
            }
        }
        val coverage = if (needed > 0) pixels.toFloat() / needed else 0f
        // one span per row, top->bottom; empty rows -> (0,0)
        val spans = ArrayList<RowSpan>(height)
        for (y in 0 until height) {
            // Spans are end-exclusive: with width 256 and hits in columns 64..127, the span is
            // (0.25, 0.5); exactly one span is added per mask row.
            if (rowMax[y] >= rowMin[y] && rowMin[y] < width) {
                spans.add(RowSpan(rowMin[y] / width.toFloat(), (rowMax[y] + 1) / width.toFloat()))
            } else {
                spans.add(RowSpan(0f, 0f))
            }
        }
        // A mask with no hits, or under 1% coverage, returns a null box but keeps coverage and
        // spans.
        if (maxX < minX || maxY < minY || coverage < 0.01f) {
            return MaskResult(null, coverage, spans)
        }
        // +1 so a one-pixel subject still spans a non-degenerate box.
        val box = RectF01(
            minX / width.toFloat(),
            minY / height.toFloat(),
            (maxX + 1) / width.toFloat(),
            (maxY + 1) / height.toFloat()
        ).clampToUnit()
        // A full-frame mask is rejected too: coverage 0.99 yields a null box, though coverage
        // still reports 0.99.
        val usable = box.area >= 0.004f && coverage <= 0.98f
        return MaskResult(if (usable) box else null, coverage, spans)
    }

    // ---- face -------------------------------------------------------------

    private fun runFace(model: FaceLandmarker, image: MPImage) {
        try {
            val result = model.detect(image)
            // Faces with fewer than 100 landmarks are dropped before counting or choosing a
            // dominant face.
            val faces = result.faceLandmarks().filter { it.size >= 100 }
            // No face clears every face cache, so an absent face is reported instead of the
            // previous one.
            if (faces.isEmpty()) {
                lastFace = null
                lastLandmarks = emptyList()
                lastFaceLandmarks = 0
                lastFaceCount = 0
                lastFaceAreaRatio = 0f
                return
            }
            // landmark count of the first face
            lastFaceLandmarks = faces.first().size
            // count the faces whose expanded box is valid
            lastFaceCount = faces.map { fl ->
                RectF01(
                    fl.minOf { it.x() }, fl.minOf { it.y() },
                    fl.maxOf { it.x() }, fl.maxOf { it.y() }
                ).clampToUnit().expandBy(0.08f)
            }.count { it.isValid() }
            // dominant = largest landmark bounding box
            val dominant = faces.maxByOrNull { fl ->
                (fl.maxOf { it.x() } - fl.minOf { it.x() }) *
                    (fl.maxOf { it.y() } - fl.minOf { it.y() })
            }
            // The dominant face is chosen by raw landmark-box area; its box is then clamped,
            // expanded by 0.08 and dropped if invalid, which can leave lastFace null while
            // lastFaceCount stays above zero.
            lastFace = dominant?.let { fl ->
                RectF01(
                    fl.minOf { it.x() }, fl.minOf { it.y() },
                    fl.maxOf { it.x() }, fl.maxOf { it.y() }
                ).clampToUnit().expandBy(0.08f)
            }?.takeIf { it.isValid() }
            // Landmarks come from the dominant face even when its box was rejected above.
            lastLandmarks = dominant?.map { Point01(it.x(), it.y()) }.orEmpty()
            // The ratio is the expanded box's area, so it is 0 whenever lastFace is null.
            lastFaceAreaRatio = lastFace?.area ?: 0f
        } catch (t: Throwable) {
            // Any runtime error disables the face landmarker for the rest of this instance's life
            // and clears its caches.
            faceHealth = Health(State.FAILED, reason(t, MODEL_FACE))
            faceLandmarker?.close()
            faceLandmarker = null
            lastFace = null
            lastLandmarks = emptyList()
            lastFaceLandmarks = 0
            lastFaceCount = 0
            lastFaceAreaRatio = 0f
            Log.w(TAG, "face landmarker disabled after runtime failure", t)
        }
    }

    // ---- pose / body ------------------------------------------------------

    private fun runPose(model: PoseLandmarker, image: MPImage) {
        try {
            val result = model.detect(image)
            // Only the first pose is read; numPoses is 1 anyway.
            val pose = result.landmarks().firstOrNull()
            // At least 29 landmarks are required so every index up to RIGHT_ANKLE (28) exists;
            // fewer counts as no body.
            if (pose == null || pose.size < POSE_MIN_LANDMARKS) {
                lastBody = null
                lastBodyLandmarks = emptyList()
                lastBodyCount = 0
                lastBodyFullVisible = false
                return
            }
            lastBodyLandmarks = pose.map { Point01(it.x(), it.y()) }
            lastBodyCount = pose.size
            // Body box = bounds of every landmark, with a small margin.
            lastBody = RectF01(
                lastBodyLandmarks.minOf { it.x },
                lastBodyLandmarks.minOf { it.y },
                lastBodyLandmarks.maxOf { it.x },
                lastBodyLandmarks.maxOf { it.y }
            ).clampToUnit().expandBy(0.04f).takeIf { it.isValid() }

            // Full-body visibility: shoulders, hips, knees and ankles,
            // averaging each landmark's own visibility score (PoseLandmarker
            // reports it as an Optional<Float> per landmark).
            val chain = intArrayOf(
                LEFT_SHOULDER, RIGHT_SHOULDER, LEFT_HIP, RIGHT_HIP,
                LEFT_KNEE, RIGHT_KNEE, LEFT_ANKLE, RIGHT_ANKLE
            )
            // With at least 29 landmarks all eight indices resolve; a landmark without a
            // visibility value counts as 0.
            val visibilities = chain.asList().mapNotNull { idx ->
                pose.getOrNull(idx)?.visibility()?.orElse(0f)
            }
            val avg = if (visibilities.isEmpty()) 0f else visibilities.sum() / visibilities.size
            // Six joints at 0.9 and two at 0.1 average (5.4 + 0.2) / 8 = 0.7, so the body counts
            // as fully visible.
            lastBodyFullVisible = visibilities.size >= 8 && avg >= 0.5f
        } catch (t: Throwable) {
            // Any runtime error disables the pose landmarker for good and clears the body caches.
            poseHealth = Health(State.FAILED, reason(t, MODEL_POSE))
            poseLandmarker?.close()
            poseLandmarker = null
            lastBody = null
            lastBodyLandmarks = emptyList()
            lastBodyCount = 0
            lastBodyFullVisible = false
            Log.w(TAG, "pose landmarker disabled after runtime failure", t)
        }
    }

    // ---- scene / content labels ------------------------------------------

    private fun runScene(model: ImageClassifier, image: MPImage) {
        try {
            val result = model.classify(image)
            // Only the first classification head is read; no head or no categories gives an empty
            // list.
            val list = result.classificationResult()
                .classifications()
                .firstOrNull()
                ?.categories()
                .orEmpty()
            val top = list.firstOrNull()
            if (top == null) {
                lastSceneLabel = null
                lastSceneConfidence = 0f
                lastSceneLabels = emptyList()
            } else {
                lastSceneConfidence = top.score()
                // The model's own category name is preferred; the labels file is used by index
                // only when that name is blank, so the label can be null while the confidence is
                // set.
                lastSceneLabel = top.categoryName().takeIf { it.isNotBlank() } ?: labelFor(top.index())
                // ranked hints (up to maxResults = 3)
                lastSceneLabels = list.mapNotNull { c ->
                    val name = c.categoryName().takeIf { it.isNotBlank() } ?: labelFor(c.index())
                    // A category with no name from either source is left out of the hints.
                    name?.let { SceneLabelHint(it, c.score()) }
                }
            }
        } catch (t: Throwable) {
            sceneHealth = Health(State.FAILED, reason(t, MODEL_SCENE))
            classifier?.close()
            classifier = null
            lastSceneLabel = null
            lastSceneConfidence = 0f
            lastSceneLabels = emptyList()
            Log.w(TAG, "image classifier disabled after runtime failure", t)
        }
    }

    /**
     * With no labels file the result is "class N"; with 1001 labels, index 0 reads labels[1], and
     * an index out of range returns null.
     */
    private fun labelFor(index: Int): String? {
        if (labels.isEmpty()) return "class $index"
        // A labels file with 1001+ entries is shifted by one leading entry.
        val offset = if (labels.size >= 1001) 1 else 0
        return labels.getOrNull(index + offset)
    }

    /**
     * Any read failure yields an empty list, which makes labelFor return numeric "class N" names.
     */
    private fun loadLabels(): List<String> = try {
        appContext.assets.open("$assetDir/$LABELS").bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }
    } catch (_: Throwable) {
        Log.w(TAG, "no ImageNet labels ($LABELS); classifier will report numeric classes")
        emptyList()
    }

    /**
     * A value at or below 0 means no history, so the first sample is taken as is; afterwards 10 ms
     * and a 20 ms sample give 7 + 6 = 13 ms.
     */
    private fun ema(current: Float, sample: Long): Float =
        if (current <= 0f) sample.toFloat() else current * 0.7f + sample * 0.3f

    /**
     * Newlines are flattened, the class name is used when the message is empty, and the text is
     * capped at 140 characters.
     */
    private fun reason(t: Throwable, model: String): String {
        val detail = t.message?.replace('\n', ' ')?.trim().orEmpty().ifEmpty { t.javaClass.simpleName }
        return detail.take(140)
    }

    /** Drop cached results so a mode/style switch starts clean. */
    fun reset() = synchronized(lock) {
        // tick returns to 0, so the next call runs all four tasks; health states and loaded models
        // are untouched, so failed tasks stay failed.
        tick = 0
        lastFace = null
        lastLandmarks = emptyList()
        lastMaskRows = emptyList()
        lastFaceLandmarks = 0
        lastFaceCount = 0
        lastFaceAreaRatio = 0f
        lastBody = null
        lastBodyLandmarks = emptyList()
        lastBodyCount = 0
        lastBodyFullVisible = false
        lastSceneLabel = null
        lastSceneConfidence = 0f
        lastSceneLabels = emptyList()
        lastSubject = null
        lastCoverage = 0f
        lastSubjectConfidence = 0f
        emaInferenceMs = 0f
        emaSegmenterMs = 0f
        emaFaceMs = 0f
        emaBodyMs = 0f
        emaSceneMs = 0f
        emaIntervalMs = 0f
        lastCallAt = 0
    }

    /**
     * Each close is wrapped so one throwing does not skip the rest; nulling the references makes
     * analyze skip these models afterwards, and initialized stays true, so they are not reloaded.
     */
    override fun close() = synchronized(lock) {
        runCatching { segmenter?.close() }
        runCatching { faceLandmarker?.close() }
        runCatching { poseLandmarker?.close() }
        runCatching { classifier?.close() }
        segmenter = null
        faceLandmarker = null
        poseLandmarker = null
        classifier = null
    }

    /**
     * MODEL_COUNT matches the four health slots; analyze reports AI_ON_DEVICE only when all of
     * them are READY.
     */
    companion object {
        private const val TAG = "ObreTecModels"

        private const val MODEL_SEGMENTER = "selfie_segmenter.tflite"
        private const val MODEL_FACE = "face_landmarker.task"
        private const val MODEL_POSE = "pose_landmarker_lite.task"
        private const val MODEL_SCENE = "efficientnet_lite0.tflite"
        private const val LABELS = "imagenet_labels.txt"
        const val MODEL_COUNT = 4

        /**
         * Face and pose share a period, so both run on the same even ticks and odd ticks run the
         * segmenter alone.
         */
        private const val FACE_EVERY = 2L  // run face on every 2nd call
        private const val POSE_EVERY = 2L  // run pose on every 2nd call
        private const val SCENE_EVERY = 8L // classifier on every 8th call

        // Minimum pose landmarks and landmark indices (MediaPipe pose topology).
        private const val POSE_MIN_LANDMARKS = 29
        private const val LEFT_SHOULDER = 11
        private const val RIGHT_SHOULDER = 12
        private const val LEFT_HIP = 23
        private const val RIGHT_HIP = 24
        private const val LEFT_KNEE = 25
        private const val RIGHT_KNEE = 26
        private const val LEFT_ANKLE = 27
        private const val RIGHT_ANKLE = 28
    }
}
