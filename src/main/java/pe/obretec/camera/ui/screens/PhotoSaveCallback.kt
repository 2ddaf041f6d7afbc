package pe.obretec.camera.ui.screens

import android.content.Context
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import pe.obretec.camera.R
import pe.obretec.camera.capture.MediaStoreSaver
import java.io.OutputStream

/**
 * Closes out a capture written to a MediaStore entry through [out], which is closed first. On
 * success the pending entry is finalized; on error it is deleted so no partial item stays behind.
 * Both paths reset capturing and set a message.
 */
class PhotoSaveCallback internal constructor(
    private val context: Context,
    private val uri: Uri,
    private val out: OutputStream,
    private val capturing: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(result: ImageCapture.OutputFileResults) {
        out.close()
        MediaStoreSaver.finalizePending(context, uri)
        capturing.value = false
        message.value = context.getString(R.string.cam_saved)
    }

    override fun onError(exception: ImageCaptureException) {
        out.close()
        MediaStoreSaver.delete(context, uri)
        capturing.value = false
        message.value = context.getString(R.string.cam_save_failed)
    }
}
