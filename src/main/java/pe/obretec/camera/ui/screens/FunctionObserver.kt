/*
 * Adapts a plain function into a LiveData Observer. Equality and hash code go through the wrapped
 * function, so two adapters wrapping the same function compare equal, as does any matching
 * FunctionAdapter observer.
 */
package pe.obretec.camera.ui.screens

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserver(
    private val function: (Any?) -> Unit,
) : Observer<Any?>, FunctionAdapter {

    override fun onChanged(value: Any?) = function(value)

    // Two observers are equal when they wrap the same function.
    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}
