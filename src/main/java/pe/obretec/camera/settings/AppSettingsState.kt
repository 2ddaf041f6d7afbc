/*
 * Immutable snapshot of the settings, with defaults equal to AppSettings' fallbacks for missing
 * keys.
 */
package pe.obretec.camera.settings

data class AppSettingsState(
    val onboardingDone: Boolean = false,
    val simpleMode: Boolean = false,
    val haptics: Boolean = true,
    val showGrid: Boolean = true,
    val anonymousStats: Boolean = false,
)
