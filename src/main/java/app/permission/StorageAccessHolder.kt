package app.permission

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

object StorageAccessHolder {
    private var storageAccess: LandscapeStorageAccess? = null
    /**
     * Defaults let callers use the holder before any policy is assigned; both may be replaced at
     * runtime.
     */
    var permissionPolicy: PermissionGate = AllowAllPolicy()
    var fallbackPolicy: PermissionCheck = GrantedPermissionCheck()

    /** App files live in scoped storage (Android 10 and later). */
    @JvmStatic
    fun isScopedStorage(): Boolean = android.os.Build.VERSION.SDK_INT >= 29

    /** Landscapes are kept in a folder the user grants through the Storage Access Framework (scoped storage). */
    @JvmStatic
    fun isSafEnabled(): Boolean = isScopedStorage()

    /** The landscape folder that the landscape screens read and write. */
    val landscapeAccess = LandscapeAccess()

    class LandscapeAccess {
        var landscapeStorage: LandscapeStorageAccess? = null
            private set

        fun setLandscapeStorage(value: LandscapeStorageAccess) {
            landscapeStorage = value
            setStorageAccess(value)
        }
    }

    @JvmStatic
    fun isSafStorageAvailable(): Boolean {
        return YoStorage.isSafAvailable()
    }

    /**
     * Throws until setStorageAccess has been called, mirroring a lateinit property read before
     * assignment.
     */
    fun getStorageAccess(): LandscapeStorageAccess {
        return storageAccess
            ?: throw UninitializedPropertyAccessException("lateinit property storageAccess has not been initialized")
    }

    fun setStorageAccess(value: LandscapeStorageAccess) {
        storageAccess = value
    }
}
