// Stand-in for MediaPipe's PoseLandmarker (tasks-vision, not served here).
@file:Suppress("UNUSED_PARAMETER")

package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.NormalizedLandmark
import com.google.mediapipe.tasks.vision.VisionTask
import com.google.mediapipe.tasks.vision.core.TaskOptionsBuilder
import com.google.mediapipe.tasks.vision.core.unavailable

class PoseLandmarkerResult(private val poses: List<List<NormalizedLandmark>>) {
    fun landmarks() = poses
}

class PoseLandmarker private constructor() : VisionTask() {
    fun detect(image: MPImage): PoseLandmarkerResult = unavailable()

    class PoseLandmarkerOptions private constructor() {
        class Builder internal constructor() : TaskOptionsBuilder<Builder, PoseLandmarkerOptions>({ PoseLandmarkerOptions() }) {
            fun setNumPoses(value: Int) = this
            fun setMinPoseDetectionConfidence(value: Float) = this
            fun setMinPosePresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun setOutputSegmentationMasks(value: Boolean) = this
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        /**
         * createFromOptions always throws UnsupportedOperationException, where MediaPipe returns a
         * landmarker built from the model; every setter above ignores its value.
         */
        @JvmStatic
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions): PoseLandmarker = unavailable()
    }
}
