// Stand-in for androidx.activity.compose (setContent, BackHandler, rememberLauncherForActivityResult),
// not served here. setContent keeps the content on the ComponentActivity, with the Activity as
// LocalContext; the host that shows the activity composes it.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * The parent is ignored, and nothing is shown: the content is only stored for a host to compose,
 * unlike androidx, which sets a ComposeView as the content view.
 */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalConfiguration provides activity.resources.configuration,
            content = content,
        )
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val currentOnBack = rememberUpdatedState(onBack)
    val entry = remember { ComponentActivity.BackHandlerEntry(enabled) { currentOnBack.value() } }
    SideEffect { entry.enabled = enabled }
    DisposableEffect(activity) {
        activity.backHandlers.add(entry)
        onDispose { activity.backHandlers.remove(entry) }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(contract) {
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val synchronous = contract.getSynchronousResult(activity, input)
                if (synchronous != null) {
                    currentOnResult.value(synchronous.value)
                    return
                }
                // The request only waits in pendingResults; no activity is started, unlike
                // androidx, which launches the contract's intent.
                activity.pendingResults.add(
                    ComponentActivity.PendingResult(contract, contract.createIntent(activity, input)) {
                        currentOnResult.value(it)
                    },
                )
            }
        }
    }
}

