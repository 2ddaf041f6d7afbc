/*
 * Runs an on-device edit of a picked photo. A decode with target 320 feeds a preview pipeline, and
 * a LaunchedEffect re-runs that pipeline whenever the source or a control changes. Export repeats
 * the same rotation, warp and crop on a full-resolution decode. Shared Compose state ties the
 * steps together: horizon and the straighten flag set the rotation, appliedQuad from the corner
 * editor sets the warp, and the cropRect from the latest preview run is passed to export
 * unchanged. Toggles that change the rotated stage clear the quad, because the quad's corners are
 * placed on that stage.
 */
package pe.obretec.camera.ui.screens

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pe.obretec.camera.R
import pe.obretec.camera.capture.MediaStoreSaver
import pe.obretec.camera.engine.CompositionEngine
import pe.obretec.camera.engine.ImageFrame
import pe.obretec.camera.model.CompositionResult
import pe.obretec.camera.model.Point01
import pe.obretec.camera.model.RectF01
import pe.obretec.camera.post.AspectPreset
import pe.obretec.camera.post.CropRule
import pe.obretec.camera.post.Perspective
import pe.obretec.camera.post.PostProcessor
import pe.obretec.camera.post.Quad
import pe.obretec.camera.ui.components.PrimaryButton
import pe.obretec.camera.ui.components.ScreenHeader
import pe.obretec.camera.ui.components.SecondaryButton
import pe.obretec.camera.ui.components.SectionLabel
import pe.obretec.camera.ui.components.SwitchRow
import pe.obretec.camera.ui.theme.amber
import pe.obretec.camera.ui.theme.navy
import pe.obretec.camera.ui.theme.navySurface
import pe.obretec.camera.ui.theme.success
import pe.obretec.camera.ui.theme.teal
import pe.obretec.camera.ui.theme.textMuted
import pe.obretec.camera.ui.theme.textPrimary
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Post-shot workspace for a picked photo, all on-device:
 *  1. Pick an image with the Photo Picker.
 *  2. Analyze it for a suggested crop.
 *  3. Optionally straighten (detected horizon) and correct perspective, crop to the
 *     chosen rule/aspect, and export a JPEG (quality 97) to MediaStore.
 *
 * Export re-decodes the source at full resolution.
 */
@Composable
fun PostShotScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Kept separately from the bitmap so export can decode the source again at full resolution,
    // not reuse the small preview decode.
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var original by remember { mutableStateOf<Bitmap?>(null) }
    // Defaults to 0 until detection finishes; the pipeline and export use only its negation, and
    // only while straighten is on.
    var horizon by remember { mutableStateOf(0f) }                    // detected horizon tilt, degrees
    var rotated by remember { mutableStateOf<Bitmap?>(null) }         // straightened before-bitmap
    var cropped by remember { mutableStateOf<Bitmap?>(null) }         // straightened + perspective/cropped preview
    var analysis by remember { mutableStateOf<CompositionResult?>(null) }
    var cropRect by remember { mutableStateOf(RectF01.FULL) }
    var straighten by remember { mutableStateOf(false) }
    var rule by remember { mutableStateOf(CropRule.GOLDEN) }
    var aspect by remember { mutableStateOf(AspectPreset.PORTRAIT_4_5) }
    var showBefore by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var perspective by remember { mutableStateOf(false) }
    // Chooses between the corner editor and the preview controls. While true, the preview area
    // shows the straightened bitmap with draggable corners instead of the cropped result.
    var perspEditing by remember { mutableStateOf(false) }
    // editQuad is the draft the user drags. appliedQuad is what the pipeline and export use; it is
    // copied from editQuad only when Apply accepts it.
    var editQuad by remember { mutableStateOf(Quad.FULL) }
    var appliedQuad by remember { mutableStateOf(Quad.FULL) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        pickedUri = uri
        scope.launch {
            busy = true; message = null
            // Uses a smaller decode target (320) than export's fallback (4096). A null result
            // means the file could not be decoded, so the previous photo, if any, stays loaded.
            val bmp = withContext(Dispatchers.IO) { PostProcessor.decode(context, uri, 320) }
            if (bmp == null) {
                message = context.getString(R.string.post_bad_file)
                busy = false
            } else {
                original = bmp
                // Runs after original is assigned, so the recompute effect may already be running.
                // That does no harm, because straighten is reset to false next and the pipeline
                // then ignores horizon.
                withContext(Dispatchers.Default) { horizon = detectHorizonDegrees(bmp) }
                // The controls go back to their defaults for each new photo, except rule, which
                // keeps the user's last choice.
                straighten = false
                aspect = AspectPreset.PORTRAIT_4_5
                perspective = false
                perspEditing = false
                editQuad = Quad.FULL
                appliedQuad = Quad.FULL
                showBefore = false
                // recompute effect runs (keys changed) and sets busy=false
            }
        }
    }

    // The ImageOnly filter keeps videos out of the Photo Picker.
    fun launchPick() = picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

    // Re-run the whole pipeline whenever the source or controls change. Racy results are
    // naturally discarded because Compose restarts (cancels) the in-flight effect.
    LaunchedEffect(original, straighten, rule, aspect, perspective, appliedQuad) {
        val src = original ?: return@LaunchedEffect
        busy = true
        // Rotates by the negated tilt so the detected horizon comes out level. For example, a
        // horizon of 3.2 gives a rotation of -3.2.
        val deg = if (straighten) -horizon else 0f
        // The warp runs only when perspective is on and the applied quad is valid and not the
        // identity. Otherwise the warp step is skipped entirely.
        val applyPerspective = perspective && Perspective.isValid(appliedQuad) &&
            !Perspective.isIdentity(appliedQuad)
        val processed = withContext(Dispatchers.Default) {
            // The crop is computed on the rotated and warped stage, in that stage's coordinates,
            // and the preview is that stage cut by it.
            postShotProcessed(src, deg, applyPerspective, appliedQuad, rule, aspect)
        }
        // All four results come from one processed value, so the before image, crop and preview
        // always belong to the same run.
        rotated = processed.rotated
        analysis = processed.analysis
        cropRect = processed.crop
        cropped = processed.preview
        busy = false
    }

    // Keyed on the message, so each new text restarts the 2.6 second timer. Setting the message to
    // null ends the effect without starting a new timer.
    LaunchedEffect(message) {
        if (message != null) {
            delay(2600)
            message = null
        }
    }

    // Enabling resets both quads, opens the editor and switches to the ORIGINAL aspect. Disabling
    // closes the editor and resets both quads, so no stale warp stays applied.
    fun setPerspectiveEnabled(enabled: Boolean) {
        perspective = enabled
        if (enabled) {
            appliedQuad = Quad.FULL
            editQuad = Quad.FULL
            perspEditing = true
            showBefore = false
            aspect = AspectPreset.ORIGINAL
        } else {
            perspEditing = false
            appliedQuad = Quad.FULL
            editQuad = Quad.FULL
        }
    }

    // The busy guard blocks a second export, and an export while a recompute is still running.
    // With no picked uri nothing happens.
    val doExport = {
        val uri = pickedUri
        if (uri != null && !busy) {
            scope.launch {
                busy = true; message = null
                val ok = withContext(Dispatchers.IO) {
                    // Re-decode at full resolution and re-apply the same pipeline.
                    exportPhoto(
                        context = context,
                        uri = uri,
                        rotation = if (straighten) -horizon else 0f,
                        rectify = perspective && Perspective.isValid(appliedQuad) &&
                            !Perspective.isIdentity(appliedQuad),
                        quad = appliedQuad,
                        crop = cropRect,
                    )
                }
                message = context.getString(if (ok) R.string.post_export_ok else R.string.post_export_fail)
                busy = false
            }
        }
    }

    // A denied permission does nothing: there is no export and no message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) doExport()
    }
    fun exportClicked() {
        // Asks for WRITE_EXTERNAL_STORAGE only when MediaStoreSaver reports that it is needed;
        // otherwise export starts at once.
        if (MediaStoreSaver.needsWritePermission(context)) {
            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            doExport()
        }
    }

    Column(
        Modifier.fillMaxSize().background(navy).systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(stringResource(R.string.post_title), onBack)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

        if (original == null) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = navySurface),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.post_pick_hint), color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
                    Spacer(Modifier.height(14.dp))
                    PrimaryButton(stringResource(R.string.post_pick), { launchPick() }, modifier = Modifier.fillMaxWidth())
                    // A picked file that could not be decoded is reported here, where the user picks again.
                    message?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(it, color = amber, fontSize = 12.sp)
                    }
                }
            }
        } else {
            // The editor shows the straightened but unwarped bitmap, so the quad corners are
            // fractions of that rotated stage, the same stage the warp is applied to.
            if (perspEditing && rotated != null) {
                // Caches the ImageBitmap conversion per rotated bitmap. The !! holds because the
                // enclosing condition has just checked that rotated is not null.
                val b = remember(rotated) { rotated!!.asImageBitmap() }
                Box(
                    Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(18.dp)).background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    PerspectiveEditor(
                        bitmap = b,
                        quad = editQuad,
                        onChange = { editQuad = it },
                        modifier = Modifier.fillMaxSize(),
                    )
                    if (busy) CircularProgressIndicator(color = teal)
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.post_perspective_guide),
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SecondaryButton(stringResource(R.string.post_perspective_reset), { editQuad = Quad.FULL }, Modifier.weight(1f))
                    PrimaryButton(stringResource(R.string.post_perspective_apply), {
                        // An invalid quad is never applied. The editor stays open with the draft,
                        // and a message explains why.
                        if (Perspective.isValid(editQuad)) {
                            // Changing appliedQuad is a key of the recompute effect, so applying
                            // starts a new preview run.
                            appliedQuad = editQuad
                            perspective = true
                            perspEditing = false
                            showBefore = false
                        } else {
                            message = context.getString(R.string.post_perspective_bad)
                        }
                    }, Modifier.weight(1.4f))
                }
                Spacer(Modifier.height(10.dp))
                SwitchRow(
                    title = stringResource(R.string.post_perspective),
                    hint = stringResource(R.string.post_perspective_hint),
                    checked = perspective,
                    onCheckedChange = ::setPerspectiveEnabled,
                )
                Text(
                    stringResource(R.string.post_perspective_quality),
                    color = textMuted,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
                Spacer(Modifier.height(28.dp))
            } else {
                // Before/after toggle: before = straightened but uncropped, after = final preview.
                Box(
                    Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(18.dp)).background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    val toShow: Bitmap? = if (showBefore) rotated else cropped
                    toShow?.let {
                        Image(it.asImageBitmap(), null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth())
                    }
                    if (busy) CircularProgressIndicator(color = teal)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChoiceChip(stringResource(R.string.post_before), showBefore) { showBefore = true }
                    ChoiceChip(stringResource(R.string.post_after), !showBefore) { showBefore = false }
                    Spacer(Modifier.width(4.dp))
                    ChoiceChip(stringResource(R.string.post_pick_again), false) { launchPick() }
                }

                SectionLabel(stringResource(R.string.post_rule))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChoiceChip(stringResource(R.string.rule_golden), rule == CropRule.GOLDEN) { rule = CropRule.GOLDEN }
                    ChoiceChip(stringResource(R.string.rule_thirds), rule == CropRule.THIRDS) { rule = CropRule.THIRDS }
                    ChoiceChip(stringResource(R.string.rule_center), rule == CropRule.CENTER) { rule = CropRule.CENTER }
                }

                SectionLabel(stringResource(R.string.post_aspect))
                // Lays the aspect presets out three per row. ORIGINAL uses a localized string, and
                // every other preset shows its own label.
                val presets = AspectPreset.entries
                presets.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { p ->
                            ChoiceChip(
                                if (p == AspectPreset.ORIGINAL) stringResource(R.string.post_aspect_original) else p.label,
                                aspect == p,
                            ) { aspect = p }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }

                Spacer(Modifier.height(2.dp))
                SwitchRow(
                    title = stringResource(R.string.post_straighten),
                    hint = stringResource(R.string.post_straighten_hint),
                    checked = straighten,
                    onCheckedChange = {
                        straighten = it
                        if (perspective) {
                            perspective = false
                            perspEditing = false
                            appliedQuad = Quad.FULL
                            editQuad = Quad.FULL
                            message = context.getString(R.string.post_perspective_rotation_reset)
                        }
                    },
                )
                // Shows the absolute tilt with one decimal. Locale.US keeps the decimal point a
                // dot on every device locale, so -1.27 shows as 1.3.
                Text(stringResource(R.string.post_angle, "%.1f".format(Locale.US, abs(horizon))), color = textMuted, fontSize = 11.sp)

                Spacer(Modifier.height(2.dp))
                SwitchRow(
                    title = stringResource(R.string.post_perspective),
                    hint = stringResource(R.string.post_perspective_hint),
                    checked = perspective,
                    onCheckedChange = ::setPerspectiveEnabled,
                )
                if (perspective && !perspEditing) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Opens the editor with the applied quad as the starting draft, so further
                        // edits begin from what is currently applied.
                        SecondaryButton(stringResource(R.string.post_perspective_edit), {
                            editQuad = appliedQuad
                            perspEditing = true
                            showBefore = false
                        }, Modifier.weight(1f))
                        // Resets both quads but leaves perspective on. The pipeline then skips the
                        // warp whenever the quad counts as identity.
                        SecondaryButton(stringResource(R.string.post_perspective_reset), {
                            editQuad = Quad.FULL
                            appliedQuad = Quad.FULL
                        }, Modifier.weight(1f))
                    }
                    Text(stringResource(R.string.post_perspective_quality), color = textMuted, fontSize = 11.sp, lineHeight = 16.sp)
                }

                // Shows the warning when there is no analysis yet or when subject confidence is at
                // most 0.2. A confidence of 0.2 shows it, and 0.25 hides it.
                if (analysis?.let { it.subjectConfidence <= 0.2f } != false) {
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.post_no_subject), color = amber, fontSize = 11.sp)
                }

                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Returns every control to its default, including rule. The picked photo and
                    // the detected horizon stay as they are.
                    SecondaryButton(stringResource(R.string.common_reset), {
                        straighten = false
                        rule = CropRule.GOLDEN
                        aspect = AspectPreset.PORTRAIT_4_5
                        showBefore = false
                        perspective = false
                        perspEditing = false
                        editQuad = Quad.FULL
                        appliedQuad = Quad.FULL
                    }, modifier = Modifier.weight(1f))
                    PrimaryButton(stringResource(R.string.post_export), { exportClicked() }, modifier = Modifier.weight(1.6f))
                }
                message?.let {
                    Spacer(Modifier.height(10.dp))
                    // The message turns green only when its text equals the export success string.
                    // Every other message, including a failure, stays amber.
                    Text(it, color = if (it == context.getString(R.string.post_export_ok)) success else amber, fontSize = 12.sp)
                }
                Spacer(Modifier.height(28.dp))
            }
        }
        }
    }
}

/**
 * Re-decodes [uri] at full resolution, rotates, optionally rectifies with [quad], crops to [crop]
 * and saves a JPEG. Intermediate bitmaps are recycled; any failure returns false.
 */
internal fun exportPhoto(
    context: Context,
    uri: Uri,
    rotation: Float,
    rectify: Boolean,
    quad: Quad,
    crop: RectF01,
): Boolean {
    // Falls back to a decode with target 4096 if the full decode fails, and returns false if both
    // fail.
    val full = PostProcessor.decodeFull(context, uri) ?: PostProcessor.decode(context, uri, 4096) ?: return false
    var current: Bitmap? = null
    var rotated: Bitmap? = null
    var straightened: Bitmap? = null
    var exported: Bitmap? = null
    return try {
        // Each step recycles its input only when it returned a new bitmap. If a step returns its
        // input unchanged, nothing is freed twice.
        rotated = PostProcessor.rotate(full, rotation)
        if (rotated != full) full.recycle()
        straightened = if (rectify) {
            // The warp output size comes from the quad and the rotated bitmap's size, and the pair
            // is read as width and height.
            val size = Perspective.outputSizeFull(quad, rotated.width, rotated.height)
            Perspective.warp(rotated, quad, size.first, size.second)
        } else null
        // A failed warp aborts the export, and the finally block frees the rotated bitmap.
        if (rectify && straightened == null) return false
        current = straightened ?: rotated
        if (current !== rotated) rotated.recycle()
        exported = PostProcessor.crop(current, crop)
        if (exported !== current) current.recycle()
        current = exported
        val name = MediaStoreSaver.newDisplayName("DJE")
        // saveJpeg returns null on failure, which becomes false. Quality is fixed at 97.
        val out = MediaStoreSaver.saveJpeg(context, current, name, 97)
        out != null
    } catch (e: Throwable) {
        false
    } finally {
        // Frees only the furthest bitmap that was produced. Earlier ones were either freed in the
        // try block or are the same object.
        when {
            exported != null -> exported.recycle()
            straightened != null -> straightened.recycle()
            rotated != null -> rotated.recycle()
            else -> full.recycle()
        }
    }
}

// Draggable four-corner quad drawn over the image, in normalized image coordinates.
@Composable
private fun PerspectiveEditor(
    bitmap: ImageBitmap,
    quad: Quad,
    onChange: (Quad) -> Unit,
    modifier: Modifier = Modifier,
) {
    // pointerInput is keyed only on bitmap, so the gesture coroutine outlives recompositions.
    // Reading quad and onChange through updated state keeps each drag step working from the latest
    // quad, not the one captured when the gesture began.
    val currentQuad = rememberUpdatedState(quad)
    val currentOnChange = rememberUpdatedState(onChange)
    var activeCorner by remember { mutableStateOf(-1) }
    Canvas(
        modifier.pointerInput(bitmap) {
            var dragIndex = -1
            detectDragGestures(
                onDragStart = { down: Offset ->
                    val fit = fitRect(size.toSize(), bitmap.width.toFloat(), bitmap.height.toFloat())
                    var best = -1
                    var bestDistance = Float.MAX_VALUE
                    currentQuad.value.points.forEachIndexed { index, corner: Point01 ->
                        val px = fit.left + corner.x * fit.width
                        // Maps the normalized corner into canvas pixels through the fitted rect.
                        // With a canvas of 400x360 and an image of 800x600, the fit is (0,30) to
                        // (400,330), so corner (0.5,0.5) lands at (200,180).
                        val py = fit.top + corner.y * fit.height
                        val dx = down.x - px
                        val dy = down.y - py
                        val distance = sqrt(dx * dx + dy * dy)
                        if (distance < bestDistance) {
                            best = index
                            bestDistance = distance
                        }
                    }
                    dragIndex = if (bestDistance <= 44.dp.toPx()) best else -1
                    activeCorner = dragIndex
                },
                onDrag = { change: PointerInputChange, _: Offset ->
                    if (dragIndex >= 0) {
                        val fit = fitRect(size.toSize(), bitmap.width.toFloat(), bitmap.height.toFloat())
                        if (fit.width > 0f && fit.height > 0f) {
                            // Converts the pointer back to image fractions and clamps them to
                            // 0..1, so dragging past the image edge pins the corner to that edge.
                            val nx = ((change.position.x - fit.left) / fit.width).coerceIn(0f, 1f)
                            val ny = ((change.position.y - fit.top) / fit.height).coerceIn(0f, 1f)
                            // The moved quad goes to the parent. It returns as the new quad
                            // parameter after recomposition, and the next drag step reads it
                            // through currentQuad.
                            currentOnChange.value(Perspective.moveCorner(currentQuad.value, dragIndex, nx, ny))
                            change.consume()
                        }
                    }
                },
                onDragEnd = { dragIndex = -1; activeCorner = -1 },
                onDragCancel = { dragIndex = -1; activeCorner = -1 },
            )
        },
    ) {
        val fit = fitRect(size, bitmap.width.toFloat(), bitmap.height.toFloat())
        // A zero-size canvas or image makes fitRect return Rect.Zero, and nothing is drawn.
        if (fit.width <= 0f || fit.height <= 0f) return@Canvas
        drawImage(
            image = bitmap,
            dstOffset = IntOffset(fit.left.roundToInt(), fit.top.roundToInt()),
            dstSize = IntSize(max(fit.width.roundToInt(), 1), max(fit.height.roundToInt(), 1)),
        )
        val pts = quad.points.map { Offset(fit.left + it.x * fit.width, fit.top + it.y * fit.height) }
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            lineTo(pts[1].x, pts[1].y)
            lineTo(pts[2].x, pts[2].y)
            lineTo(pts[3].x, pts[3].y)
            close()
        }
        // With the even-odd rule, the quad cuts a hole in the full canvas rect. Only the area
        // outside the quad is darkened.
        val shadePath = Path().apply {
            addRect(Rect(0f, 0f, size.width, size.height))
            addPath(path)
            fillType = PathFillType.EvenOdd
        }
        drawPath(shadePath, Color.Black.copy(alpha = 0.55f))
        drawPath(path, teal, style = Stroke(width = 2.dp.toPx()))
        val grid = teal.copy(alpha = 0.45f)
        val stroke = 1.dp.toPx()
        // Draws lines at t = 1/3 and 2/3 between opposite edges, splitting the quad into a 3x3
        // grid that follows the perspective.
        repeat(2) { i ->
            val t = (i + 1) / 3f
            drawLine(grid, mix(pts[0], pts[1], t), mix(pts[3], pts[2], t), stroke)
            drawLine(grid, mix(pts[0], pts[3], t), mix(pts[1], pts[2], t), stroke)
        }
        pts.forEachIndexed { index, point ->
            drawCircle(Color.White.copy(alpha = 0.92f), radius = 13.dp.toPx(), center = point)
            drawCircle(if (index == activeCorner) amber else teal, radius = 8.dp.toPx(), center = point)
        }
    }
}

// Rect of an image of the given size fitted into [canvas], centered with its aspect kept.
private fun fitRect(canvas: Size, imageWidth: Float, imageHeight: Float): Rect {
    if (canvas.width <= 0f || canvas.height <= 0f || imageWidth <= 0f || imageHeight <= 0f) return Rect.Zero
    // The smaller ratio makes the whole image fit. For a 400x360 canvas and an 800x600 image the
    // scale is min(0.5, 0.6) = 0.5, so the image is drawn at 400x300 with 30 of padding above and
    // below.
    val scale = minOf(canvas.width / imageWidth, canvas.height / imageHeight)
    val drawnW = imageWidth * scale
    val drawnH = imageHeight * scale
    val left = (canvas.width - drawnW) * 0.5f
    val top = (canvas.height - drawnH) * 0.5f
    return Rect(left, top, left + drawnW, top + drawnH)
}

/**
 * Linear interpolation: t = 0 gives a, t = 1 gives b, and t = 1/3 gives the point one third of the
 * way along.
 */
private fun mix(a: Offset, b: Offset, t: Float): Offset = Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

@Composable
private fun ChoiceChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) teal else navySurface)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(text, color = if (selected) Color(0xFF04231F) else textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/** Tilt of the horizon that analysis finds in [bitmap], in degrees; 0 when there is no result. */
private suspend fun detectHorizonDegrees(bitmap: Bitmap): Float = analyzePickedShot(bitmap)?.horizonAngleDeg ?: 0f

/** Downscale [bitmap] to 320px wide and run the composition engine; null on failure. */
internal fun analyzeBitmap(bitmap: Bitmap): CompositionResult? = runCatching {
    // Builds a new engine for every call. runCatching turns any exception from frame conversion or
    // analysis into null.
    CompositionEngine().analyze(ImageFrame.fromBitmap(bitmap))
}.getOrNull()
