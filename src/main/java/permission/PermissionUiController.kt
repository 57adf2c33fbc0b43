package permission

import androidx.fragment.app.Fragment
import app.permission.PermissionResultListener

/**
 * Asks for runtime permissions on behalf of a fragment and hands each answer to the listener of
 * its request code.
 */
class PermissionUiController(val fragment: Fragment) {
    private val listeners = HashMap<Int, PermissionResultListener>()

    fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: PermissionResultListener) {
        listeners[requestCode] = callback
        fragment.requestPermissions(permissions, requestCode)
    }

    fun handlesRequest(requestCode: Int): Boolean = listeners.containsKey(requestCode)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val listener = listeners.remove(requestCode) ?: return
        listener.onRequestResult(grantResults)
    }

    fun dispose() {
        listeners.clear()
    }
}
