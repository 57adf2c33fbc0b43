package storage

import android.content.Context
import android.content.Intent
import android.net.Uri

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

    /** True when a lasting read and write grant is held for the URI. */
    @JvmStatic
    fun hasPermission(context: Context, uri: Uri): Boolean {
        return context.contentResolver.persistedUriPermissions.any {
            it.uri == uri && it.isReadPermission && it.isWritePermission
        }
    }
}
