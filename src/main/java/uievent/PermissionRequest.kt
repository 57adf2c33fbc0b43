package uievent

import app.permission.PermissionResultListener
import app.permission.PermissionType

/** Asks the screen to request [permissions]; the grant results go to [listener]. */
class PermissionRequest(val permissions: Array<PermissionType>) {
    var listener: PermissionResultListener? = null
}
