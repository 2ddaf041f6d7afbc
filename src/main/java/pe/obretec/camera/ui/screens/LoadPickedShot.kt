/*
 * Decodes a picked image off the main thread and loads it into shared Compose state, seeding the
 * horizon angle from analysis. Busy stays true across decode and analysis; a failed decode keeps
 * the previous picture and shows a hint.
 */
package pe.obretec.camera.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pe.obretec.camera.R
import pe.obretec.camera.post.AspectPreset
import pe.obretec.camera.post.Quad

internal suspend fun loadPickedShot(
    context: Context,
    busy: MutableState<Boolean>,
    uri: Uri,
    message: MutableState<String>,
    original: MutableState<Bitmap?>,
    straighten: MutableState<Boolean>,
    showBefore: MutableState<Boolean>,
    perspective: MutableState<Boolean>,
    editingCorners: MutableState<Boolean>,
    quad: MutableState<Quad>,
    appliedQuad: MutableState<Quad>,
    aspect: MutableState<AspectPreset>,
    horizon: MutableState<Float>,
) {
    busy.value = true
    // Decoding runs on the IO dispatcher; a null result is treated as an unusable pick.
    val decoded = withContext(Dispatchers.IO) { decodePickedShot(context, uri) }
    if (decoded == null) {
        message.value = context.getString(R.string.post_pick_hint)
    } else {
        // A new picture resets every edit made to the previous one.
        original.value = decoded
        straighten.value = false
        showBefore.value = false
        perspective.value = false
        editingCorners.value = false
        quad.value = Quad.FULL
        appliedQuad.value = Quad.FULL
        aspect.value = AspectPreset.PORTRAIT_4_5
        // Analysis runs on the Default dispatcher; if it returns null, the horizon is set to 0
        // degrees.
        horizon.value = withContext(Dispatchers.Default) { analyzePickedShot(decoded) }?.horizonAngleDeg ?: 0f
    }
    busy.value = false
}
