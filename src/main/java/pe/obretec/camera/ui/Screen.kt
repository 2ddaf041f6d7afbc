/*
 * Lists every destination that AppRoot can show.
 */
package pe.obretec.camera.ui

enum class Screen {
    ONBOARDING,
    HOME,
    CAMERA,
    POST,
    ASSISTANT,
    SETTINGS,
    ABOUT,
    TUTORIAL,
}
