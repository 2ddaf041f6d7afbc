// Stand-in for MediaPipe Tasks vision core (com.google.mediapipe:tasks-vision, not served here): the
// running mode and the options builder that the four task files share, and the failure that their
// createFromOptions throws: no model files ship and there is no inference engine here.

package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }

/** Options shared by the four task builders. */
open class TaskOptionsBuilder<B : TaskOptionsBuilder<B, O>, O>(private val make: () -> O) {
    @Suppress("UNCHECKED_CAST")
    private fun self() = this as B
    fun setBaseOptions(options: com.google.mediapipe.tasks.core.BaseOptions) = self()
    fun setRunningMode(mode: RunningMode) = self()
    fun build(): O = make()
}

internal fun unavailable(): Nothing = throw UnsupportedOperationException("MediaPipe inference is not available")
