package pe.obretec.camera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import pe.obretec.camera.ui.AppRoot
import pe.obretec.camera.ui.theme.ObreTecTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ObreTecTheme { AppRoot() } }
    }
}
