package yo.lib.mp.model.storage

import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.InputStream
import core.ContextHolder
import rs.lib.mp.RsError
import rs.lib.mp.file.FileLoadResult
import rs.lib.mp.file.StreamReader

/**
 * Reads what a content:// URL of the storage access framework points at: a folder of documents,
 * or the files inside it.
 */
object UrlContent {
    /** The bytes of the file at [uri]; null when it cannot be read. */
    @JvmStatic
    fun loadBytes(uri: Uri): ByteArray? = try {
        ContextHolder.getContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: Exception) {
        null
    }

    /** True when the URL is a document folder of a picked tree. */
    @JvmStatic
    fun isDirectory(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!DocumentsContract.isTreeUri(uri)) return false
        val doc = DocumentFile.fromTreeUri(ContextHolder.getContext(), uri) ?: return false
        return doc.isDirectory
    }

    /** The text of the file called [name] inside the document folder at [dirUrl]. */
    @JvmStatic
    fun loadTextFileAtContentUrl(dirUrl: String, name: String): FileLoadResult {
        val context = ContextHolder.getContext()
        return try {
            val dir = DocumentFile.fromTreeUri(context, Uri.parse(dirUrl))
                ?: return FileLoadResult(null, RsError("error", "Can't open folder", "url=$dirUrl"))
            val file = dir.findFile(name)
                ?: return FileLoadResult(null, RsError("fileNotFound", "File not found", "$name in $dirUrl"))
            val stream = context.contentResolver.openInputStream(file.uri)
                ?: return FileLoadResult(null, RsError("error", "Can't open file", "url=${file.uri}"))
            FileLoadResult(StreamReader.readText(stream), null)
        } catch (e: Exception) {
            // The provider reports a missing grant or a vanished folder with runtime exceptions.
            FileLoadResult(null, RsError("error", "Can't read file", "url=$dirUrl, $e"))
        }
    }

    /**
     * Opens the file called [name] inside the document folder at [dirUrl]; the result holds the
     * stream, or null when the folder or the file can't be opened.
     */
    @JvmStatic
    fun openStreamForFileAtContentUrl(dirUrl: String, name: String): StreamResult {
        val context = ContextHolder.getContext()
        return try {
            val dir = DocumentFile.fromTreeUri(context, Uri.parse(dirUrl)) ?: return StreamResult(null)
            val file = dir.findFile(name) ?: return StreamResult(null)
            StreamResult(context.contentResolver.openInputStream(file.uri))
        } catch (e: Exception) {
            StreamResult(null)
        }
    }

    /** An opened stream of a file at a content URL; null when it could not be opened. */
    class StreamResult(private val stream: InputStream?) {
        fun getStream(): InputStream? = stream
    }
}
