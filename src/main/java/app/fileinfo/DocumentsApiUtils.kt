/*
 * Looks up a content URI's name and MIME type and accepts the file only as a landscape (.yla) or
 * an image. Document URIs go to a DocumentFile check that accepts by extension alone; other URIs
 * go to a content resolver query that also accepts by MIME type. Rejected or failing lookups yield
 * null, except an IllegalArgumentException below API 29, which is rethrown.
 */
package app.fileinfo

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import core.ContextHolder
import db.CursorUtils
import core.Logger
import rs.lib.mp.file.MimeTypes
import java.util.Locale

internal object DocumentsApiUtils {
    /**
     * Read from ContextHolder on each access.
     */
    private val appContext: Context
        get() = ContextHolder.getContext()

    @Suppress("ReplaceGetWithProperty")
    private fun queryInfo(context: Context, uri: Uri): FileInfo? {
        val cursor = context.getContentResolver().query(uri, null, null, null, null)
        if (cursor == null) return null
        val info = FileInfo()
        var name: String?
        var mimeType: String? = null
        var isOk = false
        if (cursor.moveToFirst()) {
            name = CursorUtils.getColumn(cursor, "_display_name")
            mimeType = CursorUtils.getColumn(cursor, "mime_type")

            if (!name.isNullOrEmpty()) {
                val lowerCase = name.lowercase(Locale.getDefault())
                if (lowerCase.endsWith(".yla")) {
                    info.yla = true
                    isOk = true
                } else if (lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".jpg") || lowerCase.endsWith(".png")) {
                    info.image = true
                    isOk = true
                }
            }

            if ("application/yowindow" == mimeType) {
                info.yla = true
                isOk = true
            }

            if (MimeTypes.isImage(mimeType)) {
                info.image = true
                isOk = true
            }
        } else {
            name = ""
        }
        cursor.close()
        if (!isOk) return null

        info.name = name ?: ""
        info.mimeType = mimeType
        return info
    }

    @Suppress("ReplaceGetWithProperty")
    private fun queryInfoFromProvider(context: Context, uri: Uri): FileInfo? {
        val doc = DocumentFile.fromSingleUri(context, uri)
        if (doc == null || !doc.isFile) return null
        val info = FileInfo()
        info.name = doc.name ?: return null
        info.mimeType= doc.type

        var isOk = false
        val lowerCase = info.name.lowercase(Locale.getDefault())
        if (lowerCase.endsWith(".yla")) {
            info.yla = true
            isOk = true
        } else if (lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".jpg") || lowerCase.endsWith(".png")) {
            info.image = true
            isOk = true
        }
        if (!isOk) return null
        return info
    }

    @JvmStatic
    fun getFileInfo(uriString: String): FileInfo? = getInfoSafe(uriString)

    @JvmStatic
    fun getInfoSafe(uriString: String): FileInfo? {
        val uri = Uri.parse(uriString)
        try {
            val context = appContext
            if (DocumentFile.isDocumentUri(context, uri)) {
                return queryInfoFromProvider(context, uri)
            }
            return queryInfo(context, uri)
        } catch (e: SecurityException) {
            e.printStackTrace()
            Logger.i("DocumentsApiUtils", "getInfoSafe: error opening $uri")
            Logger.i("DocumentsApiUtils", "getInfoSafe: error $e")
            return null
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            val isSdkOk = Build.VERSION.SDK_INT < 29
            if (isSdkOk) throw e
            return null
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            return null
        }
    }
}
