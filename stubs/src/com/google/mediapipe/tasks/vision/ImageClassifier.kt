// Stand-in for MediaPipe's ImageClassifier (tasks-vision, not served here).
@file:Suppress("UNUSED_PARAMETER")

package com.google.mediapipe.tasks.vision.imageclassifier

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.ClassificationResult
import com.google.mediapipe.tasks.vision.VisionTask
import com.google.mediapipe.tasks.vision.core.TaskOptionsBuilder
import com.google.mediapipe.tasks.vision.core.unavailable

class ImageClassifierResult(private val result: ClassificationResult) {
    fun classificationResult() = result
}

class ImageClassifier private constructor() : VisionTask() {
    fun classify(image: MPImage): ImageClassifierResult = unavailable()

    class ImageClassifierOptions private constructor() {
        class Builder internal constructor() : TaskOptionsBuilder<Builder, ImageClassifierOptions>({ ImageClassifierOptions() }) {
            fun setMaxResults(value: Int) = this
            fun setScoreThreshold(value: Float) = this
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        /**
         * createFromOptions always throws UnsupportedOperationException, where MediaPipe returns a
         * classifier built from the model; the setters above ignore their values.
         */
        @JvmStatic
        fun createFromOptions(context: Context, options: ImageClassifierOptions): ImageClassifier = unavailable()
    }
}
