// Stand-in for MediaPipe's FaceLandmarker (tasks-vision, not served here).
@file:Suppress("UNUSED_PARAMETER")

package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.NormalizedLandmark
import com.google.mediapipe.tasks.vision.VisionTask
import com.google.mediapipe.tasks.vision.core.TaskOptionsBuilder
import com.google.mediapipe.tasks.vision.core.unavailable

class FaceLandmarkerResult(private val faces: List<List<NormalizedLandmark>>) {
    fun faceLandmarks() = faces
}

class FaceLandmarker private constructor() : VisionTask() {
    fun detect(image: MPImage): FaceLandmarkerResult = unavailable()

    class FaceLandmarkerOptions private constructor() {
        class Builder internal constructor() : TaskOptionsBuilder<Builder, FaceLandmarkerOptions>({ FaceLandmarkerOptions() }) {
            fun setNumFaces(value: Int) = this
            fun setMinFaceDetectionConfidence(value: Float) = this
            fun setMinFacePresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun setOutputFaceBlendshapes(value: Boolean) = this
            fun setOutputFacialTransformationMatrixes(value: Boolean) = this
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        /**
         * createFromOptions always throws UnsupportedOperationException, where MediaPipe builds a
         * landmarker from the model; the option setters likewise ignore their values.
         */
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions): FaceLandmarker = unavailable()
    }
}
