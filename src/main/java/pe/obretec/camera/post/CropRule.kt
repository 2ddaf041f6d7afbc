package pe.obretec.camera.post

/** Where the subject's centre lands inside the crop, as a fraction from the nearer edge. */
enum class CropRule(val fraction: Float) {
    GOLDEN(0.382f),
    THIRDS(1f / 3f),
    CENTER(0.5f),
}
