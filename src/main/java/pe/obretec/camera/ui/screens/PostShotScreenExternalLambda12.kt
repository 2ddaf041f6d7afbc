package pe.obretec.camera.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Zero-argument callback that forwards its captured context and six states to
 * postShotScreenLambda12, in this order.
 */
internal class PostShotScreenExternalLambda12(
    private val context: Context,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
) : Function0<Any> {
    override fun invoke(): Any {
        return postShotScreenLambda12(context, state1, state2, state3, state4, state5, state6)
    }
}
