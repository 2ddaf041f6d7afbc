/*
 * Decodes a picked image URI into a bitmap through PostProcessor.decode, passing 2048 as the third
 * argument.
 */
package pe.obretec.camera.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import pe.obretec.camera.post.PostProcessor

internal suspend fun decodePickedShot(context: Context, uri: Uri): Bitmap? =
    PostProcessor.decode(context, uri, 2048)
