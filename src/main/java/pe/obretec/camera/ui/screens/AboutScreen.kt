/*
 * Builds the About page: a fixed header with a back action sits above a scrollable column. The
 * column shows the logo, the app name, the installed version, the free badge, the informational
 * notes and a tappable website address. The version is read once from the package manager and kept
 * across recompositions. Tapping the address sends a view intent for that same address to whatever
 * app handles it.
 */
package pe.obretec.camera.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.obretec.camera.R
import pe.obretec.camera.ui.components.FreeBadge
import pe.obretec.camera.ui.components.LogoMark
import pe.obretec.camera.ui.components.ScreenHeader
import pe.obretec.camera.ui.components.SectionLabel
import pe.obretec.camera.ui.theme.navy
import pe.obretec.camera.ui.theme.tealBright
import pe.obretec.camera.ui.theme.textMuted
import pe.obretec.camera.ui.theme.textPrimary

/**
 * About — app name and version, the free badge, the informational notes
 * and the website link.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The context is needed both for the package lookup and to start the browser activity when the
    // link is tapped.
    val context = LocalContext.current
    // With no keys, remember runs the lookup only the first time this screen enters composition.
    // If the lookup throws, or returns a null versionName, the text falls back to "0.1.0".
    val version = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "0.1.0"
    }

    // systemBarsPadding keeps the header and content clear of the status and navigation bars,
    // while the navy background still fills the whole screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(navy)
            .systemBarsPadding(),
    ) {
        // The header is outside the scrolling column, so it stays in place while the notes scroll.
        ScreenHeader(stringResource(R.string.about_title), onBack)

        // weight(1f) gives this column all the height left under the header, which bounds the area
        // that verticalScroll scrolls within.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            LogoMark(size = 64.dp)
            Spacer(Modifier.height(14.dp))
            Text(
                stringResource(R.string.app_name),
                color = textPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.about_version, version),
                color = textMuted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(14.dp))
            FreeBadge(stringResource(R.string.about_free))
            Spacer(Modifier.height(18.dp))
            Text(
                stringResource(R.string.about_body),
                color = textMuted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.about_independent),
                color = textMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.about_offline),
                color = textMuted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            // The label introduces the address text below it, whose click handler is remembered
            // per context.
            SectionLabel(stringResource(R.string.about_website))
            // Wrapped in runCatching so a missing/disabled browser handler
            // can never crash the process — the link simply does nothing.
            val openWebsite = remember(context) {
                {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://app-website.example")),
                        )
                    }
                    // The explicit Unit makes the lambda return Unit instead of the Result from
                    // runCatching, so it matches the () -> Unit type that clickable expects.
                    Unit
                }
            }
            // The shown text and the intent use the same literal address, so a change to one must
            // be made to the other.
            Text(
                "https://app-website.example",
                color = tealBright,
                fontSize = 15.sp,
                modifier = Modifier.clickable(onClick = openWebsite),
            )
            // The trailing space keeps the link from sitting flush against the bottom edge when
            // scrolled to the end.
            Spacer(Modifier.height(30.dp))
        }
    }
}
