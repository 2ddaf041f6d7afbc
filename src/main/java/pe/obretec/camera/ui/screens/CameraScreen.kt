/*
 * Gates the camera on its runtime permission, then binds a preview, a frame analyser and a still
 * capture for the chosen lens, and draws live guidance over the preview. Each frame goes from
 * CameraX to analyse on a single background executor. It is made upright, scored by HybridAnalyzer
 * and written to a shared result state, which GuidanceCanvas and GuidancePanel read on the next
 * composition. The shutter runs shoot, which opens a pending gallery entry and hands its stream to
 * ImageCapture. The capturing and message states are shared by shoot, PhotoSaveCallback and the
 * status text. The camera is bound inside an effect keyed on the lens, and it is unbound when that
 * effect is cancelled.
 */
package pe.obretec.camera.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import pe.obretec.camera.R
import pe.obretec.camera.capture.MediaStoreSaver
import pe.obretec.camera.engine.ImageFrame
import pe.obretec.camera.engine.ai.HybridAnalyzer
import pe.obretec.camera.model.AiEngineMode
import pe.obretec.camera.model.CompositionResult
import pe.obretec.camera.model.HintKind
import pe.obretec.camera.perf.PerfMonitor
import pe.obretec.camera.post.PostProcessor
import pe.obretec.camera.settings.AppSettings
import pe.obretec.camera.ui.components.GuidanceCanvas
import pe.obretec.camera.ui.components.PrimaryButton
import pe.obretec.camera.ui.components.ScreenHeader
import pe.obretec.camera.ui.components.SecondaryButton
import pe.obretec.camera.ui.cropLabelRes
import pe.obretec.camera.ui.hintGlyph
import pe.obretec.camera.ui.hintLabelRes
import pe.obretec.camera.ui.poseIssueLabelRes
import pe.obretec.camera.ui.ruleLabelRes
import pe.obretec.camera.ui.sceneLabelRes
import pe.obretec.camera.ui.subScoreLabelRes
import pe.obretec.camera.ui.theme.amber
import pe.obretec.camera.ui.theme.danger
import pe.obretec.camera.ui.theme.navy
import pe.obretec.camera.ui.theme.success
import pe.obretec.camera.ui.theme.tealBright
import pe.obretec.camera.ui.theme.textMuted
import pe.obretec.camera.ui.theme.textPrimary
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Mode B: the camera preview with live composition guidance. Each frame is analysed off the main
 * thread and drawn over the preview; the shutter saves a JPEG to the gallery.
 */
@Composable
fun CameraScreen(settings: AppSettings, onBack: () -> Unit, onOpenPostShot: () -> Unit) {
    val context = LocalContext.current
    // Seeded from the current permission, so a user who has already granted it goes straight to
    // the guidance and is never asked.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Only the launcher's answer sets this, so the refusal text appears after a real refusal and
    // not on first entry.
    var denied by remember { mutableStateOf(false) }
    // A grant flips granted, which recomposes into CameraGuidance. A refusal keeps the grant panel
    // and shows the denied line.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        denied = !ok
    }
    // Asked once on entry; the grant button asks again after a denial.
    LaunchedEffect(Unit) { if (!granted) permission.launch(Manifest.permission.CAMERA) }
    Column(Modifier.fillMaxSize().background(navy).systemBarsPadding()) {
        ScreenHeader(stringResource(R.string.cam_title), onBack)
        // CameraGuidance is entered only once the permission is held, so none of its camera
        // binding runs without it.
        if (granted) {
            CameraGuidance(settings, onOpenPostShot)
        } else {
            Column(Modifier.padding(20.dp)) {
                Text(stringResource(R.string.cam_grant_title), color = textPrimary, fontSize = 18.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.cam_grant_body),
                    color = textMuted,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
                Spacer(Modifier.height(16.dp))
                PrimaryButton(
                    stringResource(R.string.cam_grant_button),
                    { permission.launch(Manifest.permission.CAMERA) },
                    Modifier.fillMaxWidth(),
                )
                if (denied) {
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.cam_permission_denied), color = danger, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun CameraGuidance(settings: AppSettings, onOpenPostShot: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collected as state, so toggling grid or simple mode in the buttons below recomposes the
    // overlay straight away.
    val state by settings.state.collectAsState()
    // The analyser lambda is built once per lens binding. It reads haptics.value so that it uses
    // the current setting rather than the one captured at bind time.
    val haptics = rememberUpdatedState(state.haptics)
    var front by remember { mutableStateOf(false) }
    var torch by remember { mutableStateOf(false) }
    var zoom by remember { mutableStateOf(1f) }
    // Null while nothing is bound. Zoom and torch go through ?. so gestures and taps during a
    // rebind do nothing.
    var camera by remember { mutableStateOf<Camera?>(null) }
    var noCamera by remember { mutableStateOf(false) }
    // Written by analyse on the analysis executor and read during composition. It also holds the
    // previous result, which analyse compares against.
    val result = remember { mutableStateOf<CompositionResult?>(null) }
    // True from the moment shoot hands the picture to ImageCapture. While it is true, shoot
    // returns at once, so a second tap cannot start a second save.
    val capturing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // One PreviewView for the screen's lifetime. Each lens binding attaches a new Preview to this
    // same surface.
    val previewView = remember { PreviewView(context) }
    // A single ImageCapture is reused across lens switches. It is bound again with each new
    // preview and analysis.
    val capture = remember {
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
    }
    val analyzer = remember { HybridAnalyzer(context) }
    // Frame timings are written to performance.json only while anonymous statistics are on.
    val perf = remember { if (state.anonymousStats) PerfMonitor(context) else null }
    // A single thread runs every analysis callback and the reset queued on lens change in order,
    // so a reset never overlaps an analyze call.
    val executor = remember { Executors.newSingleThreadExecutor() }

    // Cleanup when the screen leaves composition is delegated to CameraDisposer, which is given
    // the perf monitor, executor and analyser created above.
    DisposableEffect(Unit) { CameraDisposer(perf, executor, analyzer) }

    // Before Android Q, writing to shared storage needs WRITE_EXTERNAL_STORAGE, as the editor's export asks.
    val storage = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) shoot(context, capture, capturing, message)
    }
    // When MediaStoreSaver reports that write access is needed, the shot waits for that
    // permission. A refusal just does nothing.
    fun shutterClicked() {
        if (MediaStoreSaver.needsWritePermission(context)) {
            storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            shoot(context, capture, capturing, message)
        }
    }

    // Binding follows the lens; leaving the screen or switching lens unbinds the camera first.
    LaunchedEffect(front) {
        // Suspends until the process camera provider is ready. This runs again on every lens
        // change.
        val provider = ProcessCameraProvider.awaitInstance(context)
        val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // A new lens is a new stream: the analyzer forgets the old one's smoothed state first.
        executor.execute { analyzer.reset() }
        // Without a matching lens the effect ends before binding. The early return further down
        // then replaces the whole control area, including the switch button.
        if (!provider.hasCamera(selector)) {
            noCamera = true
            return@LaunchedEffect
        }
        // A fresh Preview per binding, attached to the remembered view.
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed, so the
        // overlay trails the camera by at most one frame instead of a queue. RGBA output feeds
        // proxy.toBitmap.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()
        // Runs on the single executor. The pulse fires only if haptics are on at that moment.
        analysis.setAnalyzer(executor) { proxy ->
            analyse(proxy, analyzer, perf, result) { if (haptics.value) pulse(context) }
        }
        // A new binding starts at 1x with the torch off, so the label and the torch toggle are
        // reset to match.
        zoom = 1f
        torch = false
        // Preview, analysis and the shared capture are bound together to the screen's lifecycle
        // owner. The returned Camera drives zoom and torch.
        camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis, capture)
        try {
            // Keeps the binding alive until the lens changes or the screen goes away. The finally
            // block then stops frame delivery, unbinds every use case and clears camera, so the
            // next bind starts from an empty provider.
            awaitCancellation()
        } finally {
            analysis.clearAnalyzer()
            provider.unbindAll()
            camera = null
        }
    }

    val current = result.value
    // Keyed on the result, so the display time is recorded once per new result that reaches
    // composition. It pairs with the arrival and analysis times taken in analyse.
    LaunchedEffect(current) { if (current != null) perf?.onDisplayedFrame(SystemClock.elapsedRealtime()) }
    // A message is cleared 2600 ms after it appears. While a save is in progress the "saving" text
    // is left in place.
    LaunchedEffect(message.value) {
        if (message.value != null && !capturing.value) {
            delay(2600)
            message.value = null
        }
    }

    // Returning from the composable body shows only this text. The preview and all buttons are
    // skipped.
    if (noCamera) {
        Text(
            stringResource(R.string.cam_no_camera),
            color = amber,
            fontSize = 15.sp,
            modifier = Modifier.padding(20.dp),
        )
        return
    }

    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black)
                .pointerInput(camera) {
                    // The pinch factor multiplies the current zoom, and the product is clamped to
                    // the camera's zoom range. For example, zoom 2.0 pinched by 1.5 gives 3.0,
                    // which becomes 2.5 if the maximum ratio is 2.5. With no camera or no zoom
                    // state the range is 1 to 1, so zoom stays 1.
                    detectTransformGestures { _, _, gestureZoom, _ ->
                        val limits = camera?.cameraInfo?.zoomState?.value
                        zoom = (zoom * gestureZoom)
                            .coerceIn(limits?.minZoomRatio ?: 1f, limits?.maxZoomRatio ?: 1f)
                        camera?.cameraControl?.setZoomRatio(zoom)
                    }
                },
        ) {
            // The preview shows the front lens mirrored, as a mirror would; the overlay and hints follow.
            AndroidView({ previewView }, Modifier.fillMaxSize())
            // The grid follows its setting, and the guides are hidden in simple mode.
            GuidanceCanvas(
                current,
                mirrored = front,
                showGrid = state.showGrid,
                showGuides = !state.simpleMode,
                modifier = Modifier.fillMaxSize(),
            )
            GuidancePanel(
                current,
                mirrored = front,
                advanced = !state.simpleMode,
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
            )
            // Locale.US keeps a dot as the decimal separator on every device, so zoom 2.25 shows
            // as "2.3" rather than "2,3".
            Text(
                stringResource(R.string.cam_zoom, String.format(Locale.US, "%.1f", zoom)) +
                    " · " + stringResource(R.string.cam_pinch_hint),
                color = textMuted,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp),
            )
        }
        // Muted while a save is running, which is when the saving text shows. Teal afterwards.
        message.value?.let {
            Text(
                it,
                color = if (capturing.value) textMuted else tealBright,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The label names the mode a tap switches to, not the current one.
            SecondaryButton(
                stringResource(if (state.simpleMode) R.string.cam_advanced else R.string.cam_simple),
                { settings.setSimpleMode(!state.simpleMode) },
                Modifier.weight(1f),
            )
            SecondaryButton(
                stringResource(R.string.cam_grid),
                { settings.setShowGrid(!state.showGrid) },
                Modifier.weight(1f),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The local flag flips even when no camera is bound. The torch call is then skipped.
            SecondaryButton(
                stringResource(R.string.cam_torch),
                {
                    torch = !torch
                    camera?.cameraControl?.enableTorch(torch)
                },
                Modifier.weight(1f),
            )
            // Flipping front restarts the binding effect. Its finally block unbinds the old lens
            // before the new one is bound.
            SecondaryButton(stringResource(R.string.cam_switch), { front = !front }, Modifier.weight(1f))
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SecondaryButton(stringResource(R.string.home_mode_c_title), onOpenPostShot, Modifier.weight(1f))
            // Goes through shutterClicked, so the storage permission check on older Android comes
            // first.
            PrimaryButton(stringResource(R.string.cam_shutter), { shutterClicked() }, Modifier.weight(1.4f))
        }
    }
}

/** Score, rule, scene and engine, the hints, the portrait guide, and in the advanced view the sub-scores. */
@Composable
private fun GuidancePanel(r: CompositionResult?, mirrored: Boolean, advanced: Boolean, modifier: Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.5f)).padding(10.dp),
    ) {
        // Until the first frame is analysed only this line shows. Column is inline, so the return
        // leaves GuidancePanel itself.
        if (r == null) {
            Text(stringResource(R.string.cam_analysing), color = textMuted, fontSize = 13.sp)
            return
        }
        // The match ratio is scaled and truncated to a percentage: 0.876 shows as 87. The line
        // turns green once the frame is aligned.
        Text(
            stringResource(R.string.cam_score, r.score) + "  " +
                stringResource(R.string.cam_match, (r.matchRatio * 100).toInt()),
            color = if (r.aligned) success else textPrimary,
            fontSize = 15.sp,
        )
        Text(
            stringResource(R.string.cam_rule, stringResource(ruleLabelRes(r.rule))),
            color = textPrimary,
            fontSize = 12.sp,
        )
        r.scene?.let {
            Text(
                stringResource(R.string.cam_ai_scene, stringResource(sceneLabelRes(it))),
                color = textPrimary,
                fontSize = 12.sp,
            )
        }
        // The partial state shows how many models are ready out of the total.
        Text(
            when (r.aiEngine) {
                AiEngineMode.AI_ON_DEVICE -> stringResource(R.string.cam_ai_live)
                AiEngineMode.AI_PARTIAL -> stringResource(R.string.cam_ai_partial, r.aiModelsReady, r.aiModelsTotal)
                AiEngineMode.CLASSIC_FALLBACK -> stringResource(R.string.cam_ai_classic)
            },
            color = textMuted,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(6.dp))
        // An aligned frame shows only the aligned text. Its hints are not listed.
        if (r.aligned) {
            Text(stringResource(R.string.cam_aligned), color = success, fontSize = 14.sp)
        } else if (r.hints.isNotEmpty()) {
            Text(stringResource(R.string.cam_hints), color = tealBright, fontSize = 11.sp)
            r.hints.forEach { hint ->
                // On the mirrored front lens, moving and turning the phone left or right are as the
                // screen shows them.
                val kind = if (!mirrored) hint.kind else when (hint.kind) {
                    HintKind.MOVE_LEFT -> HintKind.MOVE_RIGHT
                    HintKind.MOVE_RIGHT -> HintKind.MOVE_LEFT
                    HintKind.TILT_LEFT -> HintKind.TILT_RIGHT
                    HintKind.TILT_RIGHT -> HintKind.TILT_LEFT
                    else -> hint.kind
                }
                // Both the glyph and the label use the swapped kind, so the arrow and the words
                // agree.
                Text(hintGlyph(kind) + "  " + stringResource(hintLabelRes(kind)), color = amber, fontSize = 14.sp)
            }
        }
        // With a portrait guide, the crop is named and each pose issue is listed in the danger
        // colour.
        r.portrait?.let { guide ->
            Text(
                stringResource(R.string.cam_pose_crop, stringResource(cropLabelRes(guide.crop))),
                color = textPrimary,
                fontSize = 12.sp,
            )
            guide.issues.forEach { Text(stringResource(poseIssueLabelRes(it.issue)), color = danger, fontSize = 12.sp) }
        }
        if (advanced) {
            // Shown only in the advanced view. Each value is scaled by 100 and truncated, so 0.425
            // shows as 42.
            r.subScores.forEach { (score, value) ->
                Text(
                    stringResource(subScoreLabelRes(score)) + " " + (value * 100).toInt(),
                    color = textMuted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/** One camera frame: analysed, fed to the perf monitor, published; a pulse when it becomes aligned. */
private fun analyse(
    proxy: ImageProxy,
    analyzer: HybridAnalyzer,
    perf: PerfMonitor?,
    result: MutableState<CompositionResult?>,
    onAligned: () -> Unit,
) {
    // Taken before the bitmap work, so perf can tell queueing and conversion time apart from the
    // analyze call timed from started.
    val arrival = SystemClock.elapsedRealtime()
    // The sensor timestamp ties this frame's perf entries together.
    val timestamp = proxy.imageInfo.timestamp
    perf?.onIncomingFrame(timestamp)
    try {
        // Rotated by the frame's rotation degrees so the analyser always sees the image upright.
        val upright = PostProcessor.rotate(proxy.toBitmap(), proxy.imageInfo.rotationDegrees.toFloat())
        val frame = ImageFrame.fromBitmap(upright)
        val started = SystemClock.elapsedRealtime()
        val r = analyzer.analyze(frame)
        perf?.onAnalyzed(timestamp, arrival, started, SystemClock.elapsedRealtime(), r)
        // The previous state is read before it is overwritten, so onAligned fires only on the
        // change from unaligned to aligned. Ten aligned frames in a row give one pulse.
        val wasAligned = result.value?.aligned == true
        result.value = r
        if (r.aligned && !wasAligned) onAligned()
    } finally {
        // Closed in finally even when conversion or analysis throws. Under KEEP_ONLY_LATEST an
        // unclosed proxy stops further frames from being delivered.
        proxy.close()
    }
}

/**
 * A 40 ms one-shot at the default amplitude. Nothing happens if no vibrator service is returned.
 */
private fun pulse(context: Context) {
    context.getSystemService(Vibrator::class.java)
        ?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
}

/** Opens a pending gallery entry and lets the camera write the JPEG into it; the stream is closed once it is done. */
private fun shoot(
    context: Context,
    capture: ImageCapture,
    capturing: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Ignores taps while an earlier save is still in progress.
    if (capturing.value) return
    val uri = MediaStoreSaver.createPending(context, MediaStoreSaver.newDisplayName("DJC"))
    // A throw from openOutputStream becomes null, the same as a missing entry.
    val out = uri?.let { runCatching { context.contentResolver.openOutputStream(it) }.getOrNull() }
    // On either failure the pending entry, if one was made, is deleted so no empty gallery item is
    // left, and the failure text is shown.
    if (uri == null || out == null) {
        uri?.let { MediaStoreSaver.delete(context, it) }
        message.value = context.getString(R.string.cam_save_failed)
        return
    }
    // Set before takePicture, so the guard at the top and the status colour apply for the whole
    // save.
    capturing.value = true
    message.value = context.getString(R.string.cam_saving)
    // The callback runs on an IO thread. PhotoSaveCallback is given the entry, the stream and both
    // states to report the outcome.
    capture.takePicture(
        ImageCapture.OutputFileOptions.Builder(out).build(),
        Dispatchers.IO.asExecutor(),
        PhotoSaveCallback(context, uri, out, capturing, message),
    )
}
