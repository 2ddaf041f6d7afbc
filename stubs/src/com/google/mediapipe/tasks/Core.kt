// Stand-in for MediaPipe Tasks core (com.google.mediapipe:tasks-core, not served here): options and results.

package com.google.mediapipe.tasks.core

import java.util.Optional

enum class Delegate { CPU }

class BaseOptions private constructor() {
    class Builder internal constructor() {
        /**
         * The path and delegate are ignored, and build gives empty options; MediaPipe's builder
         * keeps both in the options it builds.
         */
        fun setModelAssetPath(path: String) = this
        fun setDelegate(delegate: Delegate) = this
        fun build() = BaseOptions()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/** A landmark in normalized image coordinates. */
class NormalizedLandmark(private val x: Float, private val y: Float, private val visibility: Float?) {
    fun x() = x
    fun y() = y
    fun visibility(): Optional<Float> = Optional.ofNullable(visibility)
}

class Category(private val score: Float, private val index: Int, private val categoryName: String) {
    fun score() = score
    fun index() = index
    fun categoryName() = categoryName
}

class Classifications(private val categories: List<Category>) {
    fun categories() = categories
}

class ClassificationResult(private val classifications: List<Classifications>) {
    fun classifications() = classifications
}
