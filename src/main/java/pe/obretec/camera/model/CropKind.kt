/*
 * Names the framing categories: full body, medium shot and close-up.
 */
package pe.obretec.camera.model

enum class CropKind {
    FULL_BODY,
    MEDIUM,
    CLOSE_UP,
}
