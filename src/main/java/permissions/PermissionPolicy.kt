/*
 * Maps each PermissionType to a manifest permission and answers the gate's questions with the
 * platform checks. Storage needs no permission from API 29 on, so there it always counts as
 * granted and never needs a rationale.
 */
package permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.permission.GrantResultCheck
import app.permission.PermissionGate
import app.permission.PermissionType

/** The system's answers on the storage and location permissions. */
class PermissionPolicy(private val context: Context) : PermissionGate() {
    private fun permissionOf(type: PermissionType): String? = when (type) {
        PermissionType.STORAGE -> if (Build.VERSION.SDK_INT >= 29) null else Manifest.permission.WRITE_EXTERNAL_STORAGE
        PermissionType.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
    }

    override fun isGranted(type: PermissionType): Boolean {
        val permission = permissionOf(type) ?: return true
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun shouldShowRationale(type: PermissionType): Boolean {
        val permission = permissionOf(type) ?: return false
        // The rationale check needs an Activity, so any other context answers false.
        val activity = context as? Activity ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    override fun getResultCheck(): GrantResultCheck = object : GrantResultCheck() {
        // An empty result, as from an interrupted request, counts as denied. Otherwise every entry
        // must be granted.
        override fun areAllGranted(grantResults: IntArray): Boolean =
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
