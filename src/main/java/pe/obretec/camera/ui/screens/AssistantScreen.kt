package pe.obretec.camera.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun AssistantScreen(onBack: () -> Unit) {
}
