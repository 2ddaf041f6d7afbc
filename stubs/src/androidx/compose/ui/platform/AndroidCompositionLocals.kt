// Stand-in for the Android-only part of androidx.compose.ui.platform (Compose UI for Android):
// the Context and Configuration of the hosting Activity, provided by androidx.activity.compose.setContent.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext not present") }

val LocalConfiguration = compositionLocalOf<Configuration> { error("LocalConfiguration not present") }
