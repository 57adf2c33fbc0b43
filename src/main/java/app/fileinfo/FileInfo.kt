/*
 * Result of a file lookup: name, MIME type and flags; isLandscape and isYla both read yla.
 */
package app.fileinfo

class FileInfo {
    var yla: Boolean = false

    var image: Boolean = false

    /** A landscape file (.yla). */
    fun isLandscape(): Boolean = yla

    fun isImage(): Boolean = image

    fun isYla(): Boolean = yla

    var name: String = ""

    var mimeType: String? = null
}
