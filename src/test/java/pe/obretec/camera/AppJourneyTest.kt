/*
 * Drives the whole app through Compose UI tests under Robolectric: onboarding, back navigation
 * from each home entry, settings toggles, the About screen and the tutorial. Each phone block runs
 * one session. A test with two blocks launches the app again in the second one, to check what was
 * kept from the first. Screens are found by their localized resource strings, never by hard-coded
 * text.
 */
package pe.obretec.camera

import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pe.obretec.camera.phone.Device

@RunWith(RobolectricTestRunner::class)
class AppJourneyTest {
    @Test
    fun onboardingLeadsHomeAndIsRemembered() {
        phone {
            // Starts on the onboarding title, so a fresh launch has no stored completion.
            val app = Device.launch(this)
            onNodeWithText(app.getString(R.string.onb_title)).assertExists()
            tap(app.getString(R.string.common_next))
            onNodeWithText(app.getString(R.string.onb_step1_title)).assertExists()
            // Back from the first step returns to the title. Two nexts from the title then reach
            // the permission page.
            tap(app.getString(R.string.common_back))
            onNodeWithText(app.getString(R.string.onb_title)).assertExists()
            tap(app.getString(R.string.common_next))
            tap(app.getString(R.string.common_next))
            onNodeWithText(app.getString(R.string.onb_perm_title)).assertExists()
            tap(app.getString(R.string.onb_start))
            onNodeWithText(app.getString(R.string.home_mode_b_title)).assertExists()
        }
        // The second launch opens on Home with mode C listed, so finishing onboarding was stored.
        phone {
            val app = Device.launch(this)
            onNodeWithText(app.getString(R.string.home_mode_c_title)).assertExists()
        }
    }

    @Test
    fun systemBackFromEveryScreenReturnsHome() = phone {
        val app = home()
        // For each entry: tap it, check the home subtitle is gone, press system back, and check
        // the subtitle returns.
        for (entry in listOf(R.string.home_mode_b_title, R.string.home_mode_a_title, R.string.home_mode_c_title,
            R.string.home_tutorial, R.string.home_settings, R.string.home_about)) {
            tap(app.getString(entry))
            onNodeWithText(app.getString(R.string.home_subtitle)).assertDoesNotExist()
            back(app)
            onNodeWithText(app.getString(R.string.home_subtitle)).assertExists()
        }
    }

    @Test
    fun settingsSwitchesShowAndKeepTheirState() {
        phone {
            val app = home()
            tap(app.getString(R.string.home_settings))
            // The defaults are checked first, grid on and simple mode off, so the toggles below
            // are known to change them.
            onNodeWithText(app.getString(R.string.set_grid)).assertIsOn()
            onNodeWithText(app.getString(R.string.set_simple)).assertIsOff()
            tap(app.getString(R.string.set_grid))
            tap(app.getString(R.string.set_simple))
            tap(app.getString(R.string.set_haptics))
            onNodeWithText(app.getString(R.string.set_grid)).assertIsOff()
            // The language row names the device's first configured locale.
            onNodeWithText(app.getString(R.string.set_language_detected, app.resources.configuration.locales[0].displayName))
                .assertExists()
        }
        // The new launch must show the toggled values, so all three switches persist.
        phone {
            val app = Device.launch(this)
            tap(app.getString(R.string.home_settings))
            onNodeWithText(app.getString(R.string.set_grid)).assertIsOff()
            onNodeWithText(app.getString(R.string.set_simple)).assertIsOn()
            onNodeWithText(app.getString(R.string.set_haptics)).assertIsOff()
            tap(app.getString(R.string.set_tutorial))
            onNodeWithText(app.getString(R.string.tutorial_got_it)).assertExists()
        }
    }

    @Test
    fun aboutShowsThePackageVersionAndOpensTheWebsite() = phone {
        val context = RuntimeEnvironment.getApplication()
        // The version name is set on the shadow package info before launch, so the About screen
        // reads this value.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "7.3.1"
        val app = home()
        tap(app.getString(R.string.home_about))
        onNodeWithText(app.getString(R.string.about_version, "7.3.1")).assertExists()
        // The link opens through an ACTION_VIEW intent, which the shadow records instead of
        // starting a browser.
        tap("https://app-website.example")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app-website.example", intent.dataString)
    }

    @Test
    fun tutorialShowsTheThreeStepsAndReturnsHome() = phone {
        val app = home()
        tap(app.getString(R.string.home_tutorial))
        for (step in listOf(R.string.onb_step1_title, R.string.onb_step2_title, R.string.onb_step3_title)) {
            onNodeWithText(app.getString(step)).assertExists()
        }
        // The got-it button leads back to Home, the same as the header back.
        tap(app.getString(R.string.tutorial_got_it))
        onNodeWithText(app.getString(R.string.home_subtitle)).assertExists()
    }
}
