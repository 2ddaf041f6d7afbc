/*
 * Runs the app's navigation as a small Compose state machine. One saveable Screen value picks
 * which screen composable is shown, and each screen's callbacks reassign that value to move
 * elsewhere. Settings come from AppSettings.get, and their state flow is collected so Home
 * recomposes when they change.
 */
package pe.obretec.camera.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import pe.obretec.camera.settings.AppSettings
import pe.obretec.camera.ui.screens.AboutScreen
import pe.obretec.camera.ui.screens.AssistantScreen
import pe.obretec.camera.ui.screens.CameraScreen
import pe.obretec.camera.ui.screens.HomeScreen
import pe.obretec.camera.ui.screens.OnboardingScreen
import pe.obretec.camera.ui.screens.PostShotScreen
import pe.obretec.camera.ui.screens.SettingsScreen
import pe.obretec.camera.ui.screens.TutorialScreen

/**
 * App entry point: loads preferences once, then switches screens.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // remember keeps the same settings object across recompositions, so get is called only when
    // AppRoot enters composition.
    val settings = remember { AppSettings.get(context) }
    // Snapshot of the settings state; only HomeScreen receives this value, while other screens get
    // the settings object itself.
    val appSettings by settings.state.collectAsState()

    var screen by rememberSaveable {
        // onboardingDone is read only for the initial value; after that, rememberSaveable restores
        // the saved screen across configuration changes.
        mutableStateOf(if (settings.state.value.onboardingDone) Screen.HOME else Screen.ONBOARDING)
    }

    // Back button from any screen other than Home or Onboarding returns to Home.
    BackHandler(enabled = screen != Screen.HOME && screen != Screen.ONBOARDING) {
        screen = Screen.HOME
    }

    when (screen) {
        Screen.ONBOARDING -> OnboardingScreen {
            // Records onboarding as done, which the start-screen check above reads the next time
            // the state is created fresh.
            settings.setOnboardingDone(true)
            screen = Screen.HOME
        }
        Screen.HOME -> HomeScreen(
            settings = appSettings,
            onOpenCamera = { screen = Screen.CAMERA },
            onOpenAssistant = { screen = Screen.ASSISTANT },
            onOpenPost = { screen = Screen.POST },
            onOpenTutorial = { screen = Screen.TUTORIAL },
            onOpenSettings = { screen = Screen.SETTINGS },
            onOpenAbout = { screen = Screen.ABOUT },
        )
        Screen.CAMERA -> CameraScreen(
            settings = settings,
            onBack = { screen = Screen.HOME },
            onOpenPostShot = { screen = Screen.POST },
        )
        Screen.POST -> PostShotScreen(onBack = { screen = Screen.HOME })
        Screen.ASSISTANT -> AssistantScreen(onBack = { screen = Screen.HOME })
        Screen.SETTINGS -> SettingsScreen(
            appSettings = settings,
            onBack = { screen = Screen.HOME },
            onOpenTutorial = { screen = Screen.TUTORIAL },
        )
        Screen.ABOUT -> AboutScreen(onBack = { screen = Screen.HOME })
        Screen.TUTORIAL -> TutorialScreen(onBack = { screen = Screen.HOME })
    }
}
