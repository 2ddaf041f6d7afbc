/*
 * Says which analysis engine is in use: on-device AI, partial AI, or the classic fallback.
 */
package pe.obretec.camera.model

enum class AiEngineMode {
    AI_ON_DEVICE,
    AI_PARTIAL,
    CLASSIC_FALLBACK,
}
