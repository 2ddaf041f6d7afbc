/*
 * Draws the home screen: a logo header, a badge, three mode cards and a row of three equal buttons
 * sit in a scrolling area, with a privacy line fixed below it. Each card and button only forwards
 * its tap to a callback from the caller, so navigation happens outside this composable. The outer
 * column fills the screen with the navy background and uses systemBarsPadding to keep everything
 * clear of the status and navigation bars.
 */
package pe.obretec.camera.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.obretec.camera.R
import pe.obretec.camera.settings.AppSettingsState
import pe.obretec.camera.ui.components.FreeBadge
import pe.obretec.camera.ui.components.LogoMark
import pe.obretec.camera.ui.components.ModeCard
import pe.obretec.camera.ui.components.SecondaryButton
import pe.obretec.camera.ui.theme.navy
import pe.obretec.camera.ui.theme.textMuted
import pe.obretec.camera.ui.theme.textPrimary

/**
 * Holds no state of its own apart from the scroll position, and each tap goes straight to the
 * matching open callback.
 */
@Composable
fun HomeScreen(
    settings: AppSettingsState,
    onOpenCamera: () -> Unit,
    onOpenAssistant: () -> Unit,
    onOpenPost: () -> Unit,
    onOpenTutorial: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    // Remembered so that the scroll offset survives recomposition instead of jumping back to the
    // top.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(navy)
            .systemBarsPadding(),
    ) {
        // With weight(1f), this column gets all the height left after the privacy text below is
        // measured. The middle content scrolls while the privacy line stays at the bottom. Padding
        // comes after verticalScroll, so it is applied to the scrolled content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(26.dp))

            // The logo has a fixed size of 50dp, and the text column takes the remaining width
            // through weight(1f), so a long subtitle wraps instead of running past the edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                LogoMark(50.dp)
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleLarge,
                        color = textPrimary,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = stringResource(R.string.home_subtitle),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        color = textMuted,
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            FreeBadge(text = stringResource(R.string.home_free_badge))
            Spacer(Modifier.height(22.dp))

            // The B card comes first and is the only one passed hero = true. The A and C cards
            // follow in that order, each separated by a 12dp gap.
            ModeCard(
                badge = "B",
                title = stringResource(R.string.home_mode_b_title),
                desc = stringResource(R.string.home_mode_b_desc),
                hero = true,
                onClick = onOpenCamera,
            )
            Spacer(Modifier.height(12.dp))
            ModeCard(
                badge = "A",
                title = stringResource(R.string.home_mode_a_title),
                desc = stringResource(R.string.home_mode_a_desc),
                onClick = onOpenAssistant,
            )
            Spacer(Modifier.height(12.dp))
            ModeCard(
                badge = "C",
                title = stringResource(R.string.home_mode_c_title),
                desc = stringResource(R.string.home_mode_c_desc),
                onClick = onOpenPost,
            )

            Spacer(Modifier.height(22.dp))
            // Each button has weight 1f, so the three split the width equally after the two 8dp
            // gaps. For example, a 360dp screen minus 40dp of padding leaves 320dp, minus 16dp of
            // gaps leaves 304dp, which is about 101dp per button. Top alignment keeps their tops
            // level if one label wraps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SecondaryButton(
                    text = stringResource(R.string.home_tutorial),
                    onClick = onOpenTutorial,
                    modifier = Modifier.weight(1f),
                )
                SecondaryButton(
                    text = stringResource(R.string.home_settings),
                    onClick = onOpenSettings,
                    modifier = Modifier.weight(1f),
                )
                SecondaryButton(
                    text = stringResource(R.string.home_about),
                    onClick = onOpenAbout,
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(18.dp))
        }

        // This text is placed outside the scrolling column, so it never scrolls away. It repeats
        // the 20dp horizontal padding so it lines up with the content above.
        Text(
            text = stringResource(R.string.home_privacy_line),
            fontSize = 11.sp,
            lineHeight = 15.sp,
            color = textMuted,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
        )
    }
}
