/*
 * Reads named image files from one landscape's storage. That storage is one of: a content URL
 * naming a directory or a zip archive, an assets folder, a local zip archive, or a local
 * directory. The kind is decided once in init and kept in flags and fields that openStream checks
 * on every read. readBytes opens a stream, makes sure it is at its start, reads it fully and
 * closes it; missing files become null and other open failures become RsError. close releases the
 * open stream and any cached ZipFile, which openStream reopens on the next read.
 */
package app.landscape.photo

import android.net.Uri
import core.ContextHolder as AppContextHolder
import crash.CrashReporter
import io.IoUtils
import rs.lib.mp.RsError
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class PhotoFile(private val landscapeInfo: LandscapeInfo) {
    private var contentUrl = false
    private var assetsUrl = false
    /**
     * zipPath stays set for the life of the object and marks the local-archive case, while zipFile
     * is the open handle that close() sets back to null.
     */
    private var zipPath: String? = null
    private var zipFile: ZipFile? = null
    private var directory: File? = null
    /**
     * Holds the stream being read in readBytes, so that close() can close it.
     */
    private var currentStream: InputStream? = null
    /**
     * The last name passed to readBytes, used by deleteCachedFile.
     */
    private var currentFileName = ""

    private fun openStream(fileName: String): InputStream {
        val context = AppContextHolder.getContext()
        val result: InputStream
        if (contentUrl) {
            val contentId = landscapeInfo.id
            // Directory-style content ids open through UrlContent. A returned stream that is not
            // an InputStream counts as a missing file.
            if (UrlContent.isDirectory(contentId)) {
                val urlContent: UrlContent = UrlContent
                result = urlContent.openStreamForFileAtContentUrl(contentId, fileName).getStream() as? InputStream
                        ?: throw FileNotFoundException("Can't open file")
            } else {
                // Otherwise the content id is the URI of a zip archive. It is scanned entry by
                // entry on every read, and the ZipInputStream is returned positioned at the
                // matching entry, so reading it yields only that entry's bytes.
                val uri = Uri.parse(contentId)
                var stream: InputStream? = context.contentResolver.openInputStream(uri)
                val zis = ZipInputStream(stream)
                try {
                    while (true) {
                        val entry = zis.nextEntry ?: break
                        if (entry.name == fileName) {
                            return zis
                        }
                    }
                } catch (e: Exception) {
                    // A failed scan closes the archive stream before rethrowing.
                    IoUtils.closeQuietly(zis)
                    throw e
                }
                zis.close()
                // Reached when no entry matches; this throws IllegalStateException, which
                // readBytes takes as a missing file.
                throw IllegalStateException("should not reach this line")
            }
        } else if (assetsUrl) {
            // Asset files are looked up as localPath/fileName.
            val path = landscapeInfo.localPath + "/" + fileName
            return AppContextHolder.getContext().assets.open(path)
        } else {
            val zipPath = this.zipPath
            result = if (zipPath != null) {
                // close() lets go of the archive; a read after it opens the archive again.
                val zipFile = this.zipFile ?: ZipFile(zipPath).also { this.zipFile = it }
                val entry = zipFile.getEntry(fileName) ?: throw IllegalStateException("zip entry not found")
                zipFile.getInputStream(entry)
            } else {
                // In the directory case a missing file is thrown as FileNotFoundException, which
                // readBytes turns into null, with the file name added to the crash report first.
                val file = File(directory, fileName)
                if (!file.exists()) {
                    CrashReporter.putString("fileName", fileName)
                    throw FileNotFoundException("file not found")
                }
                FileInputStream(file)
            }
        }
        return result
    }

    @Suppress("NAME_SHADOWING")
    private fun resetStream(stream: InputStream, fileName: String): InputStream {
        var stream = stream
        try {
            stream.reset()
        } catch (ioe: IOException) {
            IoUtils.closeQuietly(stream)
            stream = openStream(fileName)
        }
        return stream
    }

    /**
     * decodeBitmap calls this after each read. Both fields are nulled, so a later read opens the
     * archive again.
     */
    fun close() {
        IoUtils.closeQuietly(currentStream)
        currentStream = null
        IoUtils.closeQuietly(zipFile)
        zipFile = null
    }

    init {
        try {
            val infoId = landscapeInfo.id
            val localPath : String?
            if (LandscapeInfo.isContentUrl(infoId)) {
                contentUrl = true
            } else if (LandscapeInfo.isAssetsUrl(infoId)) {
                assetsUrl = true
            } else {
                localPath = landscapeInfo.localPath
                checkNotNull(localPath)
                val localFile = File(localPath)
                // A path to a regular file is treated as a zip archive; anything else is used as a
                // directory.
                if (localFile.isFile) {
                    if (!localFile.exists()) {
                        throw FileNotFoundException("File NOT found $localPath")
                    }
                    val fileName = localFile.absolutePath
                    zipFile = ZipFile(fileName)
                    zipPath = fileName
                } else {
                    directory = localFile
                }
            }
        } catch (fnfe: FileNotFoundException) {
            throw RsError("fileNotFound", fnfe.message)
        } catch (ioe: IOException) {
            throw RsError("error", ioe.message)
        }
    }

    /**
     * Only the directory case checks the disk. Every other source reports true, and a missing
     * entry then shows up as null from readBytes.
     */
    fun exists(fileName: String): Boolean {
        return if (contentUrl || assetsUrl || (zipPath != null)) {
            true
        } else {
            File(directory, fileName).exists()
        }
    }

    fun readBytes(fileName: String): ByteArray? {
        currentFileName = fileName
        var stream: InputStream? = null
        try {
            stream = openStream(fileName)
            // Streams without mark support are wrapped so that mark and reset below can work.
            if (!stream.markSupported()) {
                stream = BufferedInputStream(stream)
            }
            // Marking with available() as the read limit and resetting at once leaves the stream
            // at its start; a failed reset reopens the stream instead.
            stream.mark(stream.available())
            stream = resetStream(stream, fileName)
            currentStream = stream
        } catch (e: FileNotFoundException) {
            return null
        } catch (e: IllegalStateException) {
            // a zip without that entry: missing, as a file missing from a folder
            return null
        } catch (e: IllegalArgumentException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        } catch (e: IOException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }
        if (stream == null) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }
        // The whole file is read into memory, then the stream is closed and cleared.
        val bytes = stream.readBytes()
        currentStream?.close()
        currentStream = null
        return bytes
    }

    /**
     * Deletes the file named by the last readBytes call, except in the local-zip case.
     */
    fun deleteCachedFile() {
        if (zipPath != null) {
            // do not delete in zip archive
            return
        }
        val file = File(directory, currentFileName)
        if (file.exists()) {
            file.delete()
        }
    }
}
