package pe.obretec.camera.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import pe.obretec.camera.R
import pe.obretec.camera.floating.FloatingAssistantService
import pe.obretec.camera.ui.components.PrimaryButton
import pe.obretec.camera.ui.components.ScreenHeader
import pe.obretec.camera.ui.components.SecondaryButton
import pe.obretec.camera.ui.components.SectionLabel
import pe.obretec.camera.ui.theme.amber
import pe.obretec.camera.ui.theme.danger
import pe.obretec.camera.ui.theme.navy
import pe.obretec.camera.ui.theme.success
import pe.obretec.camera.ui.theme.textMuted

/**
 * Mode A: explains the floating assistant, gathers its permissions (overlay, notifications where the
 * OS needs them, screen-capture consent) and starts or stops the service.
 */
@Composable
fun AssistantScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val running by FloatingAssistantService.running.collectAsState()
    val inFront by FloatingAssistantService.appInFront.collectAsState()
    var overlay by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    val needsNotif = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    fun notifGranted() = !needsNotif ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    var notif by remember { mutableStateOf(notifGranted()) }
    var denied by remember { mutableStateOf(false) }

    val overlaySettings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        overlay = Settings.canDrawOverlays(context)
    }
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        denied = result.resultCode != Activity.RESULT_OK || data == null
        if (data != null && !denied) FloatingAssistantService.start(context, result.resultCode, data)
    }
    fun askConsent() {
        denied = false
        val projection = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        consent.launch(projection.createScreenCaptureIntent())
    }
    // The notification only informs; a refusal still lets the assistant start.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notif = granted
        askConsent()
    }
    fun openOverlaySettings() = overlaySettings.launch(
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)),
    )

    Column(Modifier.fillMaxSize().background(navy).systemBarsPadding()) {
        ScreenHeader(stringResource(R.string.asst_title), onBack)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        ) {
            SectionLabel(stringResource(R.string.asst_intro_title))
            NoteCard(stringResource(R.string.asst_intro_body))
            SectionLabel(stringResource(R.string.asst_limitation_title))
            NoteCard(stringResource(R.string.asst_limitation_body))

            SectionLabel(stringResource(R.string.asst_overlay_title))
            Text(stringResource(R.string.asst_overlay_body), color = textMuted, fontSize = 13.sp)
            Text(
                stringResource(if (overlay) R.string.asst_overlay_granted else R.string.asst_overlay_needed),
                color = if (overlay) success else amber,
                fontSize = 13.sp,
            )
            if (!overlay) {
                SecondaryButton(
                    stringResource(R.string.asst_overlay_title),
                    { openOverlaySettings() },
                    Modifier.fillMaxWidth(),
                )
            }

            if (needsNotif) {
                SectionLabel(stringResource(R.string.asst_notif_title))
                Text(
                    stringResource(R.string.asst_notif_body),
                    color = if (notif) textMuted else amber,
                    fontSize = 13.sp,
                )
            }

            SectionLabel(stringResource(R.string.asst_projection_title))
            Text(stringResource(R.string.asst_projection_body), color = textMuted, fontSize = 13.sp)
            Spacer(Modifier.height(18.dp))

            if (running) {
                Text(
                    stringResource(if (inFront) R.string.asst_paused else R.string.asst_running),
                    color = if (inFront) amber else success,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(8.dp))
                SecondaryButton(
                    stringResource(R.string.asst_stop),
                    { FloatingAssistantService.stop(context) },
                    Modifier.fillMaxWidth(),
                )
            } else {
                PrimaryButton(
                    stringResource(R.string.asst_start),
                    {
                        when {
                            !overlay -> openOverlaySettings()
                            !notifGranted() -> notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            else -> askConsent()
                        }
                    },
                    Modifier.fillMaxWidth(),
                )
            }
            if (denied) {
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.asst_denied), color = danger, fontSize = 13.sp)
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}
