// Stand-in for androidx.activity.ComponentActivity (androidx.activity, not served here). It keeps what
// setContent hands it, the enabled back handlers, and the activity-result requests that wait for an
// answer: a permission dialog, the photo picker or a system consent screen, answered by whoever drives
// the device (the phone in stubs/phone, or a test).
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
        internal set

    internal val backHandlers = mutableListOf<BackHandlerEntry>()

    val pendingResults = mutableListOf<PendingResult<*, *>>()

    /** One request launched through a contract, waiting for its result. */
    class PendingResult<I, O>(
        val contract: ActivityResultContract<I, O>,
        val intent: Intent,
        private val callback: (O) -> Unit,
    ) {
        fun answer(resultCode: Int, data: Intent?) = callback(contract.parseResult(resultCode, data))
    }

    internal class BackHandlerEntry(var enabled: Boolean, var onBack: () -> Unit)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val handler = backHandlers.lastOrNull { it.enabled }
        if (handler != null) handler.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }
}
