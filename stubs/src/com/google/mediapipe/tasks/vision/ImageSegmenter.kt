// Stand-in for MediaPipe's ImageSegmenter (tasks-vision, not served here).
@file:Suppress("UNUSED_PARAMETER")

package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.vision.VisionTask
import com.google.mediapipe.tasks.vision.core.TaskOptionsBuilder
import com.google.mediapipe.tasks.vision.core.unavailable
import java.util.Optional

class ImageSegmenterResult(private val masks: List<MPImage>?) {
    fun confidenceMasks(): Optional<List<MPImage>> = Optional.ofNullable(masks)
}

class ImageSegmenter private constructor() : VisionTask() {
    fun segment(image: MPImage): ImageSegmenterResult = unavailable()

    class ImageSegmenterOptions private constructor() {
        class Builder internal constructor() : TaskOptionsBuilder<Builder, ImageSegmenterOptions>({ ImageSegmenterOptions() }) {
            fun setOutputConfidenceMasks(value: Boolean) = this
            fun setOutputCategoryMask(value: Boolean) = this
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        /**
         * createFromOptions always throws UnsupportedOperationException, where MediaPipe returns a
         * segmenter built from the model; the mask setters above ignore their values.
         */
        @JvmStatic
        fun createFromOptions(context: Context, options: ImageSegmenterOptions): ImageSegmenter = unavailable()
    }
}
