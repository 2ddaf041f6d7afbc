package pe.obretec.camera.ui.components

import androidx.compose.ui.geometry.Offset
import kotlin.math.max

/**
 * Maps normalized image coordinates (0..1, origin top-left) to screen pixels
 * using an aspect-fill scale with the overflow centered.
 *
 * When [mirror] is set, x is flipped horizontally before mapping.
 */
class OverlayMapper(private val imageAspect: Float, private val mirror: Boolean) {
  fun toScreen(nx: Float, ny: Float, width: Float, height: Float): Offset {
    // Mirroring happens in normalized space, before scaling, so it flips about the image centre.
    val x = if (mirror) 1.0f - nx else nx
    // Scale is the filled image height. For example, aspect 0.75 on 1080×1920 gives max(1440,
    // 1920) = 1920, so extW is 1440 and left is −180.
    val scale = max(width / imageAspect, height)
    val extW = scale * imageAspect
    val extH = scale
    val left = (width - extW) * 0.5f
    val top = (height - extH) * 0.5f
    return Offset(left + x * extW, top + ny * extH)
  }

  fun aspect(): Float = imageAspect
}
