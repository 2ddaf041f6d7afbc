/*
 * Persists five boolean app preferences in one private SharedPreferences file and mirrors them in
 * a StateFlow. A single process-wide instance comes from get. Each setter writes its key through
 * put, which then re-reads every key, so collectors of state receive a fresh AppSettingsState. The
 * fallback values used in read equal the defaults of AppSettingsState.
 */
package pe.obretec.camera.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppSettings private constructor(private val prefs: SharedPreferences) {

    private val _state = MutableStateFlow(read())
    val state: StateFlow<AppSettingsState> = _state.asStateFlow()

    private fun read() = AppSettingsState(
        onboardingDone = prefs.getBoolean(KEY_ONBOARDING, false),
        simpleMode = prefs.getBoolean(KEY_SIMPLE, false),
        haptics = prefs.getBoolean(KEY_HAPTICS, true),
        showGrid = prefs.getBoolean(KEY_GRID, true),
        anonymousStats = prefs.getBoolean(KEY_STATS, false),
    )

    fun setOnboardingDone(value: Boolean) = put(KEY_ONBOARDING, value)
    fun setSimpleMode(value: Boolean) = put(KEY_SIMPLE, value)
    fun setHaptics(value: Boolean) = put(KEY_HAPTICS, value)
    fun setShowGrid(value: Boolean) = put(KEY_GRID, value)
    fun setAnonymousStats(value: Boolean) = put(KEY_STATS, value)

    private fun put(key: String, value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(key, value)
        // apply writes to disk in the background, but SharedPreferences holds the edit in memory
        // at once, so the read() that follows already sees the new value.
        editor.apply()
        _state.value = read()
    }

    /** Vuelve a mostrar el tutorial en el próximo inicio. */
    fun recreateTutorial() = setOnboardingDone(false)

    companion object {
        @Volatile private var instance: AppSettings? = null

        // Double-checked locking: the volatile field lets later calls skip the lock, and using the
        // application context keeps the singleton from holding an Activity.
        fun get(context: Context): AppSettings = instance ?: synchronized(this) {
            instance ?: AppSettings(
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
            ).also { instance = it }
        }

        private const val PREFS = "obretec_settings"
        private const val KEY_ONBOARDING = "onboarding_done"
        private const val KEY_SIMPLE = "simple_mode"
        private const val KEY_HAPTICS = "haptics"
        private const val KEY_GRID = "grid"
        private const val KEY_STATS = "anonymous_stats"
    }
}
