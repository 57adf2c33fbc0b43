package dialogs

import android.app.Activity
import android.app.AlertDialog
import app.dialogs.IncompatibleVersionDialog

/** The program could not load a part it needs (the native library, a resource): the incompatible-version dialog, naming it. */
object LoadErrorDialog {
    @JvmStatic
    fun create(activity: Activity, name: String): AlertDialog = IncompatibleVersionDialog.createIncompatibleDialog(activity, name)
}
