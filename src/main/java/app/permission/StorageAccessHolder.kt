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
