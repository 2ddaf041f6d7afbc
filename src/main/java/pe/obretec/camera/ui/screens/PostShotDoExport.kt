/*
 * Exports the edited photo on the IO dispatcher while a busy flag is raised, then posts a
 * localized success or failure message. All edit states are read before the dispatcher switch, so
 * the export uses the values current at call time.
 */
package pe.obretec.camera.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pe.obretec.camera.R
import pe.obretec.camera.model.RectF01
import pe.obretec.camera.post.Perspective
import pe.obretec.camera.post.Quad

internal suspend fun postShotDoExport(
    context: Context,
    busy: MutableState<Boolean>,
    straighten: MutableState<Boolean>,
    horizon: MutableState<Float>,
    perspective: MutableState<Boolean>,
    appliedQuad: MutableState<Quad>,
    cropRect: MutableState<RectF01>,
    uri: Uri,
    message: MutableState<String>,
) {
    busy.value = true
    // Rotation is the negated horizon angle, so a horizon of 3.5 gives -3.5, and it is zero when
    // straighten is off.
    val r = if (straighten.value) -horizon.value else 0f
    val usePersp = perspective.value &&
        Perspective.isValid(appliedQuad.value) &&
        !Perspective.isIdentity(appliedQuad.value)
    val crop = cropRect.value
    val q = appliedQuad.value
    val ok = withContext(Dispatchers.IO) { exportPhoto(context, uri, r, usePersp, q, crop) }
    busy.value = false
    message.value = context.getString(if (ok) R.string.post_export_ok else R.string.post_export_fail)
}
