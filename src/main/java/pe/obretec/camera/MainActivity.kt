package pe.obretec.camera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import pe.obretec.camera.floating.FloatingAssistantService
import pe.obretec.camera.ui.AppRoot
import pe.obretec.camera.ui.theme.ObreTecTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ObreTecTheme { AppRoot() } }
    }

    // The floating assistant pauses while the app's own screen is in front.
    override fun onResume() {
        super.onResume()
        FloatingAssistantService.appInFront.value = true
    }

    override fun onPause() {
        FloatingAssistantService.appInFront.value = false
        super.onPause()
    }
}
