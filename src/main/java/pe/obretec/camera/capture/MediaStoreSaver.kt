package pe.obretec.camera.capture

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Saves photos to the shared Pictures collection through MediaStore, as pending entries until complete. */
object MediaStoreSaver {
    private const val ALBUM = "ObreTec"

    /**
     * Before Android Q, writing to shared storage needs WRITE_EXTERNAL_STORAGE. From Q on, MediaStore
     * inserts need no permission.
     */
    fun needsWritePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED

    fun newDisplayName(prefix: String): String =
        prefix + "_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ".jpg"

    /** Inserts a pending JPEG entry; the caller writes it, then finalizes or deletes it. */
    fun createPending(context: Context, displayName: String): Uri? = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // Before Android Q there is no pending state; the entry is written in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }.getOrNull()

    /** Writes [bitmap] as a JPEG of [quality]; the entry's Uri, or null after removing a failed entry. */
    fun saveJpeg(context: Context, bitmap: Bitmap, displayName: String, quality: Int): Uri? {
        val uri = createPending(context, displayName) ?: return null
        val written = runCatching {
            context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) } == true
        }.getOrDefault(false)
        if (!written) {
            delete(context, uri)
            return null
        }
        finalizePending(context, uri)
        return uri
    }

    fun finalizePending(context: Context, uri: Uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val values = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
        runCatching { context.contentResolver.update(uri, values, null, null) }
    }

    fun delete(context: Context, uri: Uri) {
        runCatching { context.contentResolver.delete(uri, null, null) }
    }
}
