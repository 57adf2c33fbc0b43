package yo.lib.mp.model.storage

import android.content.Intent
import core.ContextHolder

/**
 * The program's storage places: the landscape storage the program sets at start, and whether the
 * device offers the storage access framework.
 */
object YoStorage {
    /** The object itself, as Java-style callers name it. */
    val INSTANCE: YoStorage
        get() = this

    private var landscapeStorageAccess: LandscapeStorageAccess? = null

    /**
     * True when the device has a picker for document folders (the Storage Access Framework).
     */
    @JvmStatic
    fun isSafAvailable(): Boolean {
        val context = ContextHolder.getContext()
        return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(context.packageManager) != null
    }

    @JvmStatic
    fun getLandscapeStorageAccess(): LandscapeStorageAccess =
        checkNotNull(landscapeStorageAccess) { "YoStorage, landscape storage access is not set" }

    @JvmStatic
    fun setLandscapeStorageAccess(value: LandscapeStorageAccess) {
        landscapeStorageAccess = value
    }
}
