/*
 * Shows the app's settings as a scrolling page under a fixed header. It reads the AppSettings
 * state flow as Compose state, so any change to that state redraws the page. Each switch shows a
 * value from that state and sends the user's choice back through the matching AppSettings setter.
 * The language section only reports the device locale and cannot be changed here. Going back and
 * opening the tutorial are left to the caller's callbacks.
 */
package pe.obretec.camera.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.obretec.camera.R
import pe.obretec.camera.settings.AppSettings
import pe.obretec.camera.ui.components.ScreenHeader
import pe.obretec.camera.ui.components.SectionLabel
import pe.obretec.camera.ui.components.SecondaryButton
import pe.obretec.camera.ui.components.SwitchRow
import pe.obretec.camera.ui.theme.navy
import pe.obretec.camera.ui.theme.textMuted
import pe.obretec.camera.ui.theme.textPrimary

@Composable
fun SettingsScreen(appSettings: AppSettings, onBack: () -> Unit, onOpenTutorial: () -> Unit) {
    // Each switch is drawn from this state alone, so a toggle shows a new position only after its
    // setter's change comes back through the state flow.
    val state by appSettings.state.collectAsState()
    // Takes the first locale in the current configuration's list, which is the one the app's
    // resources are resolved against.
    val locale = LocalConfiguration.current.locales[0]
    Column(Modifier.fillMaxSize().background(navy).systemBarsPadding()) {
        ScreenHeader(stringResource(R.string.set_title), onBack)
        // weight(1f) gives this column the height left below the header, so only the settings
        // scroll and the header stays in place.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
        ) {
            SectionLabel(stringResource(R.string.set_guidance))
            SwitchRow(stringResource(R.string.set_simple), stringResource(R.string.set_simple_desc),
                state.simpleMode) { appSettings.setSimpleMode(it) }
            SwitchRow(stringResource(R.string.set_grid), stringResource(R.string.set_grid_desc),
                state.showGrid) { appSettings.setShowGrid(it) }
            SwitchRow(stringResource(R.string.set_haptics), stringResource(R.string.set_haptics_desc),
                state.haptics) { appSettings.setHaptics(it) }

            SectionLabel(stringResource(R.string.set_language))
            Text(stringResource(R.string.set_language_auto), color = textPrimary, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            // The locale name is filled into the format string, so this line changes with the
            // device language.
            Text(
                stringResource(R.string.set_language_detected, locale.displayName),
                color = textMuted, fontSize = 12.sp
            )

            SectionLabel(stringResource(R.string.set_stats))
            // Uses the same string for the section label and the switch title.
            SwitchRow(stringResource(R.string.set_stats), stringResource(R.string.set_stats_desc),
                state.anonymousStats) { appSettings.setAnonymousStats(it) }

            SectionLabel(stringResource(R.string.set_privacy))
            Text(
                stringResource(R.string.set_privacy_body),
                color = textMuted, fontSize = 13.sp, lineHeight = 19.sp
            )
            // Adds space between the privacy text and the tutorial button.
            Spacer(Modifier.height(24.dp))
            SecondaryButton(stringResource(R.string.set_tutorial), onOpenTutorial, Modifier.fillMaxWidth())
            // Adds bottom space so the button does not sit at the very end of the scrolled
            // content.
            Spacer(Modifier.height(28.dp))
        }
    }
}
