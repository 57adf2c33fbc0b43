package rs.lib.mp.file

object FileUtil {
    /** A content or file uri, or a path on the device (not a web address or a landscape id). */
    @JvmStatic
    fun isLocalUri(s: String): Boolean = s.startsWith("content:") || s.startsWith("file:") || s.startsWith("/")
}
