package pe.obretec.camera.model

/** Horizontal span from left to right. */
data class RowSpan(val left: Float, val right: Float) {
    val width: Float get() = (right - left).coerceAtLeast(0f)
    /**
     * Requires more than 1e-4 of width, the same cutoff RectF01.isValid uses.
     */
    val isValid: Boolean get() = right > left + 1e-4f
}
