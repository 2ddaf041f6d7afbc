/*
 * Groups a rotated bitmap, an optional composition analysis, a crop rectangle and a preview
 * bitmap.
 */
package pe.obretec.camera.ui.screens

import android.graphics.Bitmap
import pe.obretec.camera.model.CompositionResult
import pe.obretec.camera.model.RectF01

internal data class Processed(
    val rotated: Bitmap,
    val analysis: CompositionResult?,
    val crop: RectF01,
    val preview: Bitmap,
)
