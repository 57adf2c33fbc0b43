package viewmodel

/** A permission request a view model asks its screen to make; the screen hands back the grants. */
class PermissionDialogState(val permissions: Array<String>, private val callback: (IntArray) -> Unit) {
    fun onResult(grantResults: IntArray) = callback(grantResults)
}
