// Stand-in for MediaPipe Tasks vision (tasks-vision, not served here): the base of the four tasks.
package com.google.mediapipe.tasks.vision

import java.io.Closeable

abstract class VisionTask : Closeable {
    override fun close() {}
}
