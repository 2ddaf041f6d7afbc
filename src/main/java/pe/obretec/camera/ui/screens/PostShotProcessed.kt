/*
 * Builds the processed preview by rotating the source, optionally warping it by the applied quad,
 * analyzing the result and computing a crop from the detected subject. The subject steers the crop
 * only when analysis confidence exceeds 0.2.
 */
package pe.obretec.camera.ui.screens

import android.graphics.Bitmap
import pe.obretec.camera.post.AspectPreset
import pe.obretec.camera.post.CropRule
import pe.obretec.camera.post.Perspective
import pe.obretec.camera.post.PostProcessor
import pe.obretec.camera.post.Quad

internal suspend fun postShotProcessed(
    source: Bitmap,
    rotation: Float,
    rectify: Boolean,
    appliedQuad: Quad,
    rule: CropRule,
    aspect: AspectPreset,
): Processed = run {
    val rotated = PostProcessor.rotate(source, rotation)
    var bmp = rotated
    if (rectify) {
        val (ow, oh) = Perspective.outputSize(appliedQuad, rotated.width, rotated.height)
        // If the warp returns null, the rotated bitmap is kept, which leaves warped false below.
        bmp = Perspective.warp(rotated, appliedQuad, ow, oh) ?: rotated
    }
    // Once the perspective warp has been applied, the rotation is no longer relevant for the crop.
    val warped = bmp !== rotated
    val analysis = analyzeBitmap(bmp)
    val crop = PostProcessor.computeCrop(
        analysis?.subject, analysis != null && analysis.subjectConfidence > 0.2f, rule,
        aspect.ratio, bmp.width, bmp.height,
        if (warped) 0f else rotation,
    )
    Processed(rotated, analysis, crop, PostProcessor.crop(bmp, crop))
}
