package dialogs

import android.app.Activity
import android.app.AlertDialog
import app.dialogs.UninstallDialogs

/** Both the free and the full edition are installed: the uninstall dialog. */
object EditionConflictDialog {
    @JvmStatic
    fun create(activity: Activity): AlertDialog = UninstallDialogs.createUninstallDialog(activity)
}
