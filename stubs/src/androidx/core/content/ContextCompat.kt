// Stand-in for androidx.core.content.ContextCompat (androidx.core, not served here): delegates to the platform.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
