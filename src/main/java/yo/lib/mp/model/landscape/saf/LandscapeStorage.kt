/*
 * Keeps the landscape folders inside a folder the user picked through the Android storage access
 * framework. The picked tree URI is stored in GeneralOptions.storageYoWindowFolder. initDirs turns
 * it into a YoWindow folder with my and imported children, creating them when absent, and caches
 * them in storageFiles for getDir. initializeWithUri takes a persistent permission, stores the
 * URI, builds the folders and notifies listeners, and it clears the option again if the folders
 * cannot be reached. forgetCurrentStorageFolder clears the option, releases the permission and
 * notifies.
 */
package yo.lib.mp.model.landscape.saf

import android.annotation.SuppressLint
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import app.thread.ThreadCheck

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import core.ContextHolder as AppHost
import core.Logger

import storage.SafDirectories

import crash.CrashReporter as Crashlytics

import storage.UriPermissions

import storage.PrimaryStorage

import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

/**
 * Landscape storage implementation in a storage access framework dir
 */
class LandscapeStorage : LandscapeStorageAccess() {
    /**
     * Each constant's value is the folder name on disk; fromValue returns null for a name that
     * matches none, and matching is case-sensitive.
     */
    enum class StorageDirType(val value: String) {
        YOWINDOW("YoWindow"),

        /**
         * Directory for the user's own landscapes.
         */
        MY("my"),

        /**
         * Directory for imported landscapes.
         */
        IMPORTED("imported");

        companion object {
            fun fromValue(value: String) = values().firstOrNull { it.value == value }
        }
    }

    private val context = AppHost.context()
    private var storageFiles: StorageFiles? = null
    /**
     * Only decides whether initDirs logs the folder, so the log line appears once per selected
     * folder rather than on every call.
     */
    private var isDirectoriesInitialized = false
    /**
     * Reads only the last successful initDirs result and returns null until one has succeeded; it
     * never touches storage itself.
     */
    private fun getDir(type: StorageDirType): DocumentFile? {
        val files = storageFiles ?: return null
        return when (type) {
            StorageDirType.MY -> files.authorDir
            StorageDirType.IMPORTED -> files.importedDir
            StorageDirType.YOWINDOW -> files.yoWindowDir
        }
    }

    override val storageUri: String?
        get() {
            if (GeneralOptions.storageYoWindowFolder == null) return null
            return GeneralOptions.storageYoWindowFolder
        }

    /**
     * Landscape directories inside the selected storage folder
     */
    private fun initDirs(): StorageFiles? {
        val files = StorageFiles()
        val storageUri = this.storageUri
        if (storageUri == null) {
            return null
        }

        if (!isDirectoriesInitialized) {
            Logger.info(LOG_TAG, "initDirs: $storageUri")
        }
        // A null result means the stored URI cannot be opened as a tree, and the setup stops
        // without caching anything.
        val rootDir = DocumentFile.fromTreeUri(context, Uri.parse(storageUri))
        if (rootDir == null){
            Logger.error("Problem opening root dir document file")
            return null
        }

        // on select folder dialog user can pick YoWindow folder
        files.yoWindowDir = if (rootDir.name == StorageDirType.YOWINDOW.value) {
            Logger.info(LOG_TAG, "initDirs: using root dir as YoWindow folder")
            rootDir
        } else {
            // For example, picking Documents gives Documents/YoWindow, found or created here,
            // while picking Documents/YoWindow itself reuses it through the branch above.
            SafDirectories.findOrCreateChild(rootDir, StorageDirType.YOWINDOW.value)
        }

        if (files.yoWindowDir == null) {
            Logger.error("YoWindow dir was NOT created")
            return null
        }

        val yoWindowDir = files.yoWindowDir ?: return null
        // YoWindow/my
        files.authorDir = SafDirectories.findOrCreateChild(yoWindowDir, StorageDirType.MY.value)

        // YoWindow/imported
        files.importedDir = SafDirectories.findOrCreateChild(yoWindowDir, StorageDirType.IMPORTED.value)
        // If either child is missing, the whole setup is abandoned, so the cache never holds a
        // partial set. A null folder reaches the crash reporter as the text "null".
        if (files.authorDir == null || files.importedDir == null) {
            Crashlytics.setCustomKey("my_dir", files.authorDir?.uri.toString())
            Crashlytics.setCustomKey("imported_dir", files.importedDir?.uri.toString())

            Logger.error("Failed to find or create a landscape dir")
            return null
        }
        // storageFiles is replaced only here, after all three folders have been resolved.
        isDirectoriesInitialized = true
        storageFiles = files
        return files
    }

    /**
     * Matches by substring: any URI whose text contains the folder's URI string counts as that
     * type, such as the folder itself or a document under it. The cached folder is tried first,
     * and initDirs runs only when nothing is cached.
     */
    fun checkDirType(uri: String, type: StorageDirType): Boolean {
        if (GeneralOptions.storageYoWindowFolder == null) return false
        val dir = getDir(type) ?: findOrCreateDir(type) ?: return false
        return uri.contains(dir.uri.toString())
    }

    /**
     * Runs initDirs on every call, which may create folders, and then reads the requested folder
     * from the refreshed cache.
     */
    fun findOrCreateDir(dirType: StorageDirType): DocumentFile? {
        return if (initDirs() == null) {
            return null
        } else getDir(dirType)
    }

    /**
     * JvmName stops this getter from clashing with the isInitialized() method in JVM signatures.
     */
    @get:JvmName("isInitializedValue")
    val isInitialized: Boolean
        get() = isInitialized()

    override fun isInitialized(): Boolean {
        if (!YoStorage.isSafAvailable()) {
            return false
        }
        val uri = if (GeneralOptions.storageYoWindowFolder != null) Uri.parse(GeneralOptions.storageYoWindowFolder) else null
        // True only when SAF is available, a folder URI is stored and the app still holds
        // permission for it; no folder is opened.
        return uri != null && UriPermissions.hasPermission(context, uri)
    }

    override fun isStorageDirAvailable(): Boolean {
        if (!isInitialized()) return false
        return findOrCreateDir(StorageDirType.YOWINDOW) != null
    }

    override fun isUsingPrimaryStorageRoot(): Boolean {
        if (GeneralOptions.storageYoWindowFolder == null) return false
        // for Android files have  uri like:
        // content://com.android.externalstorage.documents/tree/primary%3A/document/primary%3ADocuments%2FYoWindow
        // for private external storage
        // content://com.android.externalstorage.documents/root/primary
        var currentUri = Uri.parse(decode(checkNotNull(GeneralOptions.storageYoWindowFolder)).replace("tree/primary:/document/primary:", "root/primary"))
        val files = PrimaryStorage.rootUri(AppHost.context())
        return currentUri == files
    }

    @SuppressLint("NewApi")
    override fun initializeWithUri(uri: String) {
        ThreadCheck.checkThread()
        val safUri = Uri.parse(uri)
        // The permission is taken before anything is stored, so that initDirs can open the tree.
        UriPermissions.take(context, safUri)
        val documentFile = DocumentFile.fromTreeUri(context, safUri)
        // If no document can be made from the URI, the stored option keeps its previous value and
        // initDirs runs on that value.
        if (documentFile != null) {
            GeneralOptions.storageYoWindowFolder = documentFile.uri.toString()
        }
        // Resetting the flag makes initDirs log the newly chosen folder.
        isDirectoriesInitialized = false
        if (initDirs() == null) {
            Logger.error("initializeWithUri: can not access storage dir")
            // On failure the choice is cleared, so isInitialized reports false afterwards;
            // listeners are notified only when setup succeeds.
            GeneralOptions.storageYoWindowFolder = null
            return
        }
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    override fun forgetCurrentStorageFolder() {
        // Does nothing when no folder is stored; otherwise listeners are told of the change just
        // as they are for a new selection.
        val storageUri = this.storageUri ?: return
        Logger.info(LOG_TAG, "forgetCurrentStorageFolder: $storageUri")
        GeneralOptions.storageYoWindowFolder = null
        isDirectoriesInitialized = false
        val uri = Uri.parse(storageUri)
        UriPermissions.release(context, uri)
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    private class StorageFiles {
        var authorDir: DocumentFile? = null
        var importedDir: DocumentFile? = null
        var yoWindowDir: DocumentFile? = null
    }

    companion object {
        const val LOG_TAG = "LandscapeStorage"

        /**
         * Undoes percent encoding, for example %3A to a colon and %2F to a slash; if UTF-8 were
         * rejected, the input would come back unchanged.
         */
        fun decode(str: String): String {
            var str = str
            try {
                str = URLDecoder.decode(str, "utf-8")
            } catch (ignore: UnsupportedEncodingException) {
            }
            return str
        }

        /**
         * Unlike StorageDirType.fromValue, this throws IllegalArgumentException for an unknown
         * value; for example, "My" fails because matching is case-sensitive.
         */
        fun fromString(value: String): StorageDirType {
            for (type in StorageDirType.values()) {
                if (type.value == value) {
                    return type
                }
            }
            throw IllegalArgumentException("Unknown value $value")
        }
    }
}
