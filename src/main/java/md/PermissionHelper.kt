package md

import android.app.Activity
import android.content.pm.PackageManager
import app.permission.PermissionResultListener

/** Requests runtime permissions for an activity and hands each result to the one who asked. */
class PermissionHelper(private val activity: Activity) {
    private val listeners = HashMap<Int, PermissionResultListener>()
    private var nextCode = FIRST_CODE

    /** Asks for [permissions]; [listener] gets the grant results. */
    fun request(permissions: Array<String>, listener: PermissionResultListener) {
        val code = nextCode++
        listeners[code] = listener
        activity.requestPermissions(permissions, code)
    }

    fun isOwnRequest(requestCode: Int): Boolean = listeners.containsKey(requestCode)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        listeners.remove(requestCode)?.onRequestResult(grantResults)
    }

    companion object {
        private const val FIRST_CODE = 0x5000

        fun isGranted(grantResults: IntArray): Boolean =
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
