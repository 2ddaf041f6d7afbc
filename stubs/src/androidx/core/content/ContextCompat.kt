// Stand-in for androidx.core.content.ContextCompat (androidx.core, not served here): delegates to the platform.
package androidx.core.content

import android.content.Context
import android.content.Intent
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
