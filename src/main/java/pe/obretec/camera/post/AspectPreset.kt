package pe.obretec.camera.post

/** Crop aspect presets; [ratio] is width / height, null keeps the photo's own aspect. */
enum class AspectPreset(val label: String, val ratio: Float?) {
    ORIGINAL("Original", null),
    SQUARE_1_1("1:1", 1f),
    PORTRAIT_4_5("4:5", 4f / 5f),
    PORTRAIT_3_4("3:4", 3f / 4f),
    LANDSCAPE_3_2("3:2", 3f / 2f),
    LANDSCAPE_16_9("16:9", 16f / 9f),
}
