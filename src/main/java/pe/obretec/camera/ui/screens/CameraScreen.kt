package pe.obretec.camera.ui.screens

import androidx.compose.runtime.Composable
import pe.obretec.camera.settings.AppSettings

@Composable
fun CameraScreen(settings: AppSettings, onBack: () -> Unit, onOpenPostShot: () -> Unit) {
}
