/*
 * Turns a landscape's id into a shareable content URI plus a display name, and then into a chooser
 * intent for sending it. Call prepareFile first and pass its ShareData to createIntent. A
 * content-URL id is passed through unchanged. A file path is exposed through FileProvider under
 * the given authority, with a directory zipped into the cache first.
 */
package landscapefile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import yo.lib.mp.model.landscape.LandscapeInfo

/** Shares a local picture landscape as a .yla file (a zip of the landscape's folder). */
object LandscapeFileSharer {
    class ShareData(val uri: Uri, val name: String)

    @JvmStatic
    fun prepareFile(context: Context, info: LandscapeInfo, authority: String): ShareData {
        /**
         * Throws IllegalStateException when the info has no id.
         */
        val id = checkNotNull(info.id)
        val name = info.manifest.name ?: "landscape"
        if (LandscapeInfo.isContentUrl(id)) return ShareData(Uri.parse(id), name)
        var file = File(id.removePrefix("file://"))
        if (file.isDirectory) {
            val dir = File(context.externalCacheDir ?: context.cacheDir, "share")
            dir.mkdirs()
            val yla = File(dir, file.name + ".yla")
            // Only the folder's top-level files are zipped, each under its bare name, and
            // subfolders are skipped; a zip of the same name left from an earlier share is
            // overwritten.
            ZipOutputStream(FileOutputStream(yla)).use { zip ->
                file.listFiles()?.filter { it.isFile }?.forEach { f ->
                    zip.putNextEntry(ZipEntry(f.name))
                    f.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            file = yla
        }
        return ShareData(FileProvider.getUriForFile(context, authority, file), name)
    }

    @JvmStatic
    fun createIntent(data: ShareData): Intent {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "application/octet-stream"
        send.putExtra(Intent.EXTRA_STREAM, data.uri)
        send.putExtra(Intent.EXTRA_SUBJECT, data.name)
        // Lets the app the user picks read the URI without holding a permission of its own.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, data.name)
    }
}
