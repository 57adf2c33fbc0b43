package storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/**
 * The device's primary shared storage as the external storage documents provider names it.
 */
object PrimaryStorage {
    private const val AUTHORITY = "com.android.externalstorage.documents"

    /** The root URI of the primary storage: content://com.android.externalstorage.documents/root/primary */
    @JvmStatic
    fun rootUri(context: Context): Uri = DocumentsContract.buildRootUri(AUTHORITY, "primary")
}
