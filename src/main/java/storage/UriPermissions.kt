package storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

/**
 * The lasting read/write grants the program holds on folders picked with the storage access
 * framework.
 */
object UriPermissions {
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    @JvmStatic
    fun take(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(uri, FLAGS)
    }

    @JvmStatic
    fun release(context: Context, uri: Uri) {
        try {
            context.contentResolver.releasePersistableUriPermission(uri, FLAGS)
        } catch (e: SecurityException) {
            // No grant was held for it.
        }
    }

    /**
     * True when a lasting read and write grant is held for the URI: for a folder's document URI
     * (as DocumentFile.fromTreeUri gives), the grant of the tree it was picked as.
     */
    @JvmStatic
    fun hasPermission(context: Context, uri: Uri): Boolean {
        val granted = if (DocumentsContract.isTreeUri(uri)) {
            DocumentsContract.buildTreeDocumentUri(uri.authority, DocumentsContract.getTreeDocumentId(uri))
        } else uri
        return context.contentResolver.persistedUriPermissions.any {
            it.uri == granted && it.isReadPermission && it.isWritePermission
        }
    }
}
