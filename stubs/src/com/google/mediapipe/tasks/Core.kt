// Stand-in for MediaPipe Tasks core (com.google.mediapipe:tasks-core, not served here): options and results.
@file:Suppress("unused")

package com.google.mediapipe.tasks.core

import java.util.Optional

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var path: String? = null
        private var delegate = Delegate.CPU
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }
        fun build() = BaseOptions(path, delegate)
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
