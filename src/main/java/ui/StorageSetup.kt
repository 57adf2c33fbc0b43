/*
 * Opens the system folder picker through an ActivityResultController with request code 13. On a
 * good answer it takes persistable read and write access to the picked tree and passes its URI to
 * the landscape storage; onFinish gets OK or CANCEL.
 */
package ui

import android.content.Intent
import androidx.fragment.app.Fragment
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Asks the user for the folder where landscapes are kept (the system's folder picker), keeps the
 * access to it and makes it the landscape storage; onFinish tells OK, or CANCEL when none was picked.
 */
class StorageSetup(private val fragment: Fragment, private val controller: ActivityResultController) {
    enum class Result {
        OK, CANCEL;

        /**
         * OK gives 0 and CANCEL gives 1, by declaration order.
         */
        fun resultCode(): Int = ordinal
    }

    @JvmField
    val onFinish = Signal<Result?>()

    var mode: StorageRequestMode? = null
        private set

    private val resultListener = EventListener<ActivityResultController.Result> { onFolderPicked(it) }

    fun start(mode: StorageRequestMode) {
        this.mode = mode
        // register skips a listener that is already in the list, so repeated starts do not double
        // the callbacks.
        controller.register(REQUEST_CODE, resultListener)
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(ACCESS_FLAGS or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        controller.startForResult(REQUEST_CODE, fragment, intent)
    }

    private fun onFolderPicked(result: ActivityResultController.Result?) {
        val uri = result?.data?.data
        if (result == null || !result.isOk || uri == null) {
            onFinish.dispatch(Result.CANCEL)
            return
        }
        try {
            // A persisted grant keeps the folder usable across restarts; if the grant is refused,
            // the SecurityException ends the setup as CANCEL.
            fragment.requireContext().contentResolver.takePersistableUriPermission(uri, ACCESS_FLAGS)
        } catch (e: SecurityException) {
            onFinish.dispatch(Result.CANCEL)
            return
        }
        YoStorage.landscapeStorage.initializeWithUri(uri.toString())
        onFinish.dispatch(Result.OK)
    }

    companion object {
        const val REQUEST_CODE = 13
        private const val ACCESS_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    }
}
