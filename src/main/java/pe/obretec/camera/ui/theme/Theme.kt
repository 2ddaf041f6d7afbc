/*
 * Defines the app's fixed palette and wraps content in a dark Material 3 theme whose main colour
 * roles are taken from it. Screens use the palette directly, while Material components read it
 * through the scheme.
 */
package pe.obretec.camera.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's palette: navy surfaces with teal accents; amber warns, danger and success report.
val navy = Color(0xFF0B1526)
val navySurface = Color(0xFF16233A)
val teal = Color(0xFF14B8A6)
val tealBright = Color(0xFF5EEAD4)
val textPrimary = Color(0xFFF1F5F9)
val textMuted = Color(0xFF94A3B8)
val amber = Color(0xFFF59E0B)
val danger = Color(0xFFEF4444)
val success = Color(0xFF22C55E)

@Composable
fun ObreTecTheme(content: @Composable () -> Unit) {
    // Only the roles listed here come from the palette. darkColorScheme fills every other role
    // with its own defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = teal,
            onPrimary = navy,
            secondary = tealBright,
            background = navy,
            surface = navySurface,
            onBackground = textPrimary,
            onSurface = textPrimary,
            error = danger,
        ),
        content = content,
    )
}
