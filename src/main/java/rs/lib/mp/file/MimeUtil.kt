/*
 * Tells images by a MIME type's "image/" prefix or by a uri's file extension.
 */
package rs.lib.mp.file

import android.net.Uri

/** Mime types of files the app is given. */
object MimeUtil {
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")

    @JvmStatic
    fun isImage(type: String?): Boolean = type != null && type.startsWith("image/")

    @JvmStatic
    fun isImageUri(uri: Uri): Boolean {
        val name = uri.lastPathSegment ?: return false
        // "photo.JPG" gives "jpg", a match; a name without a dot gives "", which never matches.
        return name.substringAfterLast('.', "").lowercase() in imageExtensions
    }
}
