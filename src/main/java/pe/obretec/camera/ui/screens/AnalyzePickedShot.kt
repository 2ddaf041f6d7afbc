/*
 * Hands a picked shot straight to analyzeBitmap and returns its composition result.
 */
package pe.obretec.camera.ui.screens

import android.graphics.Bitmap
import pe.obretec.camera.model.CompositionResult

internal suspend fun analyzePickedShot(shot: Bitmap): CompositionResult? = analyzeBitmap(shot)
