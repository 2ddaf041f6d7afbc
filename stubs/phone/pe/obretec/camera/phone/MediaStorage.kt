// Stand-in for the device's media storage (the MediaStore provider): a ContentProvider for the "media"
// authority that keeps each inserted image as a file under target/phone/media/. A pending entry is
// written to a hidden ".pending-" file and left out of queries until it is published.
package pe.obretec.camera.phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

class MediaStorage : ContentProvider() {
    private class Entry(val name: String, var pending: Boolean) {
        val file: File get() = File(dir, if (pending) ".pending-$name" else name)
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "image-${entries.size + 1}.jpg"
        val entry = Entry(name, values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1)
        dir.mkdirs()
        entry.file.createNewFile()
        entries += entry
        // The uri argument is ignored here, so the returned Uri always falls under the external
        // images collection and its id is the entry's position in the list, unlike MediaStore,
        // which inserts into the collection it is given.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entries.size.toLong())
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val entry = entry(uri) ?: return 0
        val pending = values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) ?: return 0
        val before = entry.file
        entry.pending = pending == 1
        before.renameTo(entry.file)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val entry = entry(uri) ?: return 0
        entry.file.delete()
        entries[entries.indexOf(entry)] = null
        return 1
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME))
        // Projection, selection and sort order are ignored here, unlike MediaStore, which applies
        // them; every published entry comes back with only _ID and DISPLAY_NAME.
        entries.forEachIndexed { i, e -> if (e != null && !e.pending) cursor.addRow(arrayOf<Any>(i + 1L, e.name)) }
        return cursor
    }

    /**
     * Every Uri reads as image/jpeg in this stub, whereas MediaStore gives the stored item's own
     * MIME type.
     */
    override fun getType(uri: Uri) = "image/jpeg"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val entry = entry(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun entry(uri: Uri): Entry? = runCatching { entries[ContentUris.parseId(uri).toInt() - 1] }.getOrNull()

    companion object {
        private val entries = mutableListOf<Entry?>()
        val dir get() = File(System.getProperty("phone.dir", "target/phone"), "media")

        fun register() {
            Robolectric.setupContentProvider(MediaStorage::class.java, MediaStore.AUTHORITY)
        }

        /** Puts [file] in the gallery, as the user's own photo, and gives its Uri. */
        fun add(file: File): Uri {
            val context = org.robolectric.RuntimeEnvironment.getApplication()
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "picked-" + file.name) },
            )!!
            context.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            return uri
        }

        /** The published files, oldest first. */
        fun published(): List<File> = entries.filterNotNull().filter { !it.pending }.map { it.file }
    }
}
