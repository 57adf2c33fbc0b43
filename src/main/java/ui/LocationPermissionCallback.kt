package ui

/** Told the outcome of a location permission request. */
interface LocationPermissionCallback {
    fun onResult(granted: Boolean)

    fun onGrantResults(grantResults: IntArray)
}
