/*
 * A three-page onboarding flow built with Jetpack Compose: an intro page, a tutorial page with
 * three numbered cards, and a page describing the camera, overlay and screen-projection
 * permissions. OnboardingScreen keeps the current page index as saveable state and chooses which
 * page to draw from it. The bottom button row moves the index back and forward, and calls onDone
 * only from the last page. StepCard, PermissionRow and NoteCard are stateless pieces styled with
 * the navy theme colors. The permission rows only show text; no code here requests a permission.
 */
package pe.obretec.camera.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.obretec.camera.R
import pe.obretec.camera.ui.components.LogoMark
import pe.obretec.camera.ui.components.PrimaryButton
import pe.obretec.camera.ui.components.SecondaryButton
import pe.obretec.camera.ui.theme.navy
import pe.obretec.camera.ui.theme.navySurface
import pe.obretec.camera.ui.theme.teal
import pe.obretec.camera.ui.theme.tealBright
import pe.obretec.camera.ui.theme.textMuted
import pe.obretec.camera.ui.theme.textPrimary

/**
 * Shows pages 0, 1 and 2 in order; onDone is the only exit and runs when the primary button is
 * pressed on page 2.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // rememberSaveable keeps the page index across configuration changes such as rotation, so the
    // user is not sent back to page 0. The index stays within 0..2 because back only appears above
    // 0 and next only increments below 2.
    var step by rememberSaveable { mutableStateOf(0) }

    Column(
        Modifier
            .fillMaxSize()
            .background(navy)
            .systemBarsPadding()
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(28.dp))
        LogoMark(56.dp)
        Spacer(Modifier.height(18.dp))

        // weight(1f) gives the scrolling content all the height left after the logo and the button
        // row, so the buttons stay pinned at the bottom while long text scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // Any value other than 0 or 1 falls into else, so 2, the only other value the buttons
            // produce, shows the permissions page.
            when (step) {
                0 -> {
                    Text(stringResource(R.string.onb_title), color = textPrimary, style = MaterialTheme.typography.headlineLarge)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.onb_body),
                        color = textMuted,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                    Spacer(Modifier.height(22.dp))
                    // The same offline note is repeated at the end of the permissions page.
                    NoteCard(stringResource(R.string.onb_no_network))
                }
                1 -> {
                    Text(stringResource(R.string.tutorial_title), color = textPrimary, style = MaterialTheme.typography.headlineLarge)
                    Spacer(Modifier.height(16.dp))
                    // The number is a plain string label drawn in the badge, while title and body
                    // are resource ids that StepCard resolves itself.
                    StepCard("1", R.string.onb_step1_title, R.string.onb_step1_body)
                    Spacer(Modifier.height(10.dp))
                    StepCard("2", R.string.onb_step2_title, R.string.onb_step2_body)
                    Spacer(Modifier.height(10.dp))
                    StepCard("3", R.string.onb_step3_title, R.string.onb_step3_body)
                }
                else -> {
                    Text(stringResource(R.string.onb_perm_title), color = textPrimary, style = MaterialTheme.typography.headlineLarge)
                    Spacer(Modifier.height(16.dp))
                    // Only the camera row is marked required, which gives it the teal dot; the
                    // other two rows get the muted dot.
                    PermissionRow(
                        stringResource(R.string.onb_perm_camera),
                        stringResource(R.string.onb_perm_camera_desc),
                        required = true,
                    )
                    PermissionRow(
                        stringResource(R.string.onb_perm_overlay),
                        stringResource(R.string.onb_perm_overlay_desc),
                        required = false,
                    )
                    PermissionRow(
                        stringResource(R.string.onb_perm_projection),
                        stringResource(R.string.onb_perm_projection_desc),
                        required = false,
                    )
                    Spacer(Modifier.height(14.dp))
                    NoteCard(stringResource(R.string.onb_no_network))
                }
            }
            // Trailing space so the last card does not sit flush against the button row when
            // scrolled to the end.
            Spacer(Modifier.height(16.dp))
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Page 0 has no back button, so PrimaryButton's weight is the only one and it fills
            // the whole row.
            if (step > 0) {
                SecondaryButton(
                    stringResource(R.string.common_back),
                    { step -= 1 },
                    Modifier.weight(1f),
                )
            }
            // When both buttons show, the weights 1 and 1.6 split the width left after the 10dp
            // gap, giving the primary button about 62%. On page 2 the label switches to the start
            // text and the click calls onDone instead of incrementing.
            PrimaryButton(
                text = stringResource(if (step < 2) R.string.common_next else R.string.onb_start),
                onClick = { if (step < 2) step += 1 else onDone() },
                modifier = Modifier.weight(1.6f),
            )
        }
    }
}

/**
 * Tutorial card with a circular number badge on the left and the title and body stacked on the
 * right; being internal, it can be reused elsewhere in the module.
 */
@Composable
internal fun StepCard(number: String, titleRes: Int, bodyRes: Int) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = navySurface),
    ) {
        Row(Modifier.padding(16.dp)) {
            Box(
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(teal.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(number, color = tealBright, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(stringResource(titleRes), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(stringResource(bodyRes), color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
    }
}

/**
 * Bullet dot followed by a title and a description; required only changes the dot color.
 */
@Composable
private fun PermissionRow(title: String, desc: String, required: Boolean) {
    Row(
        Modifier.padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 5dp top padding moves the 8dp dot down to sit near the first line of the 15sp title,
        // since the Row aligns its children to the top.
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(if (required) teal else textMuted),
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text(desc, color = textMuted, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }
}

/**
 * Rounded surface card holding small muted text, used on both the intro page and the permissions
 * page.
 */
@Composable
internal fun NoteCard(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = navySurface),
    ) {
        Text(
            text,
            modifier = Modifier.padding(14.dp),
            color = textMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}
