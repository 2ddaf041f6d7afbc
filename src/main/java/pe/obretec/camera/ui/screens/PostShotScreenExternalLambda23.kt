package pe.obretec.camera.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PostShotScreenExternalLambda23(
    private val context: Context,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
) : Function1<Any, Any> {
    /**
     * The argument is cast to Boolean, so any other type throws ClassCastException before
     * postShotScreenLambda23 runs.
     */
    override fun invoke(value: Any): Any {
        return postShotScreenLambda23(
            context,
            state1,
            state2,
            state3,
            state4,
            state5,
            state6,
            value as Boolean
        )
    }
}
