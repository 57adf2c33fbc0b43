package rs.lib.mp.file

/**
 * Questions about MIME types.
 */
object MimeTypes {
    /** True for image types, such as image/jpeg. */
    @JvmStatic
    fun isImage(mimeType: String?): Boolean = mimeType != null && mimeType.startsWith("image/")
}
