// Stand-in for MediaPipe Tasks vision (com.google.mediapipe:tasks-vision, not served here): the four
// tasks OnDeviceModels builds. createFromOptions throws: there is no inference engine here.
@file:Suppress("unused")

package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }

/** Options shared by the four task builders. */
open class TaskOptionsBuilder<B : TaskOptionsBuilder<B, O>, O>(private val make: () -> O) {
    @Suppress("UNCHECKED_CAST")
    private fun self() = this as B
    fun setBaseOptions(options: com.google.mediapipe.tasks.core.BaseOptions) = self()
    fun setRunningMode(mode: RunningMode) = self()
    fun build(): O = make()
}

internal fun unavailable(): Nothing = throw UnsupportedOperationException("MediaPipe inference is not available")
