// Stand-in for androidx.activity.result (androidx.activity, not served here).
package androidx.activity.result

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

data class ActivityResult(val resultCode: Int, val data: Intent?)

/**
 * Only launch(input) here; androidx also has unregister and getContract.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}

class PickVisualMediaRequest(val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType)
