/*
 * Pulls one entry's UTF-8 text out of a zip archive, opened either from a file path or from a
 * content URL through the app's content resolver. Both entry points pass their stream to read,
 * which closes it, and turn every open or read failure into a FileLoadResult with an RsError
 * instead of an exception.
 */
package rs.lib.mp.file

import android.net.Uri
import core.ContextHolder
import rs.lib.mp.RsError
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads one text entry (e.g. the manifest landscape.ywlj) out of a landscape archive (a zip file),
 * given as a path or as a content:// URL.
 */
object FileLoader {
    @JvmStatic
    fun fromPath(path: FsPath, entryName: String): FileLoadResult {
        return try {
            read(FileInputStream(path.path()), entryName, path.path())
        } catch (e: IOException) {
            FileLoadResult(null, RsError("error", "Can't read file", "path=${path.path()}, $e"))
        }
    }

    @JvmStatic
    fun fromUrl(url: String, entryName: String): FileLoadResult {
        return try {
            // The resolver may give no stream, which becomes a "fileNotFound" error; a
            // SecurityException from it becomes an ordinary read error.
            val stream = ContextHolder.getContext().contentResolver.openInputStream(Uri.parse(url))
                ?: return FileLoadResult(null, RsError("fileNotFound", "Can't open file", "url=$url"))
            read(stream, entryName, url)
        } catch (e: IOException) {
            FileLoadResult(null, RsError("error", "Can't read file", "url=$url, $e"))
        } catch (e: SecurityException) {
            FileLoadResult(null, RsError("error", "Can't read file", "url=$url, $e"))
        }
    }

    /**
     * IOExceptions thrown while unzipping are caught by the calling method, not here.
     */
    private fun read(stream: InputStream, entryName: String, source: String): FileLoadResult {
        ZipInputStream(stream).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                // The first entry with this name, at the root or in any folder, wins: for
                // "landscape.ywlj", "a/landscape.ywlj" matches but "xlandscape.ywlj" does not.
                if (entry.name == entryName || entry.name.endsWith("/$entryName")) {
                    return FileLoadResult(input.readBytes().toString(Charsets.UTF_8), null)
                }
            }
        }
        return FileLoadResult(null, RsError("fileNotFound", "File not found", "$entryName in $source"))
    }
}
