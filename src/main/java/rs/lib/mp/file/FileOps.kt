package rs.lib.mp.file

import core.ContextHolder
import rs.lib.mp.RsError
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Zip reading for the file tasks.
 */
object FileOps {
    private const val ASSETS = "assets://"

    private fun open(file: LocalFile): InputStream =
        if (file.path.startsWith(ASSETS)) ContextHolder.getContext().assets.open(file.path.substring(ASSETS.length))
        else FileInputStream(file.path)

    /**
     * The bytes of one entry of a zip file (a path, or an asset as assets://name).
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readEntry(zip: LocalFile, entryName: String): ByteArray {
        ZipInputStream(open(zip)).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                if (entry.name == entryName) return input.readBytes()
            }
        }
        throw IOException("entry not found, zip=$zip, entry=$entryName")
    }

    /**
     * Unpacks the files of a zip into the target folder. nameFor gives each entry's name in the
     * target, or null to stop; the result is null on success, else the error.
     */
    @JvmStatic
    fun copyToTarget(zip: LocalFile, targetDir: LocalFile, nameFor: (String) -> String?): RsError? {
        try {
            ZipInputStream(FileInputStream(zip.path)).use { input ->
                while (true) {
                    val entry = input.nextEntry ?: break
                    if (entry.isDirectory) continue
                    val name = nameFor(File(entry.name).name) ?: return null
                    File(targetDir.path, name).outputStream().use { input.copyTo(it) }
                }
            }
        } catch (e: IOException) {
            return RsError("error", "Unzip failed", e.toString())
        }
        return null
    }
}
