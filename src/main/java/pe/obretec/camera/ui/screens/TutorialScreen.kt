/*
 * Shows the same three onboarding steps as cards in a scrolling column under a header, followed by
 * a button that leaves the screen. The header back action and the button both call onBack, so they
 * lead to the same place.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pe.obretec.camera.R
import pe.obretec.camera.ui.components.PrimaryButton
import pe.obretec.camera.ui.components.ScreenHeader
import pe.obretec.camera.ui.theme.navy

/** The three tutorial steps of the onboarding, reachable again from Home and Settings. */
@Composable
fun TutorialScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(navy).systemBarsPadding()) {
        ScreenHeader(stringResource(R.string.tutorial_title), onBack)
        // The column takes the height left under the header, which gives verticalScroll a bounded
        // height to scroll within.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        ) {
            StepCard("1", R.string.onb_step1_title, R.string.onb_step1_body)
            Spacer(Modifier.height(10.dp))
            StepCard("2", R.string.onb_step2_title, R.string.onb_step2_body)
            Spacer(Modifier.height(10.dp))
            StepCard("3", R.string.onb_step3_title, R.string.onb_step3_body)
            Spacer(Modifier.height(24.dp))
            // Reuses onBack, so it goes wherever the header's back arrow goes.
            PrimaryButton(stringResource(R.string.tutorial_got_it), onBack, Modifier.fillMaxWidth())
            Spacer(Modifier.height(28.dp))
        }
    }
}
