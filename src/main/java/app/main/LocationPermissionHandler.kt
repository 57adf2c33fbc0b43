/*
 * Passes a permission request's outcome to the holder's location callback, first as one granted
 * flag, then as the raw results.
 */
package app.main

import app.permission.PermissionResultListener
import request.PermissionHolder
import ui.LocationPermissionCallback
import utils.PermissionUtil

class LocationPermissionHandler internal constructor(private val permissionHolder: PermissionHolder) : PermissionResultListener {
    override fun onRequestResult(grantResults: IntArray) {
        val callback = permissionHolder.callback as LocationPermissionCallback
        // An empty results array gives false without calling allGranted.
        callback.onResult(grantResults.isNotEmpty() && PermissionUtil.allGranted(grantResults))
        callback.onGrantResults(grantResults)
    }
}
