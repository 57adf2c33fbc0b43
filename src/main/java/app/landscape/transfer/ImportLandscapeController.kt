/*
 * Runs landscape import for a UI that must assign every lateinit callback before calling any
 * method. importLandscapesFromUri runs one bulk import task at a time, guarded by the busy flag,
 * then reports the refreshed categories and shows a toast. importLandscape restores a single
 * landscape. When SAF storage is available but the storage dir is not, it first parks the URI in
 * importedLandscapeUri and shows the storage permission wizard, and onActivityResult later resumes
 * the restore. importedLandscapeUri is carried across instance-state save and restore, and most
 * entry points assert the expected thread through ThreadCheck.
 */
package app.landscape.transfer

import app.permission.StorageAccessHolder
import core.LandscapeParams
import app.thread.ThreadCheck
import config.AppConfig
import core.Logger
import restore.LandscapeTasks
import restore.RestoreResult
import rs.lib.mp.event.asListener
import rs.lib.mp.task.ResultTask
import ui.ActivityResultEvent
import ui.LoadingState
import ui.UiToastMessage

class ImportLandscapeController {
    lateinit var onShowToast: (UiToastMessage) -> Unit
    lateinit var onLandscapeImported: (String, String) -> Unit
    lateinit var onLandscapeCategoryUpdated: (String) -> Unit
    lateinit var onShowStoragePermissionWizard: () -> Unit
    lateinit var onProgressViewStateChanged: (LoadingState) -> Unit
    /**
     * Non-null only while a bulk import runs; the finish listener and cancelImport both reset it
     * to null.
     */
    private var importTask: ResultTask? = null
    /**
     * Holds the URI postponed behind the permission wizard so that request code 1 can restore it
     * later, even after the instance state is recreated.
     */
    private var importedLandscapeUri: String? = null
    private var busy = false

    fun isBusy(): Boolean {
        ThreadCheck.checkThread()
        return busy
    }

    private fun setBusy(busy: Boolean) {
        ThreadCheck.checkThread()
        this.busy = busy
    }

    fun importLandscapesFromUri(uriString: String) {
        Logger.i(TAG, "importLandscapesFromUri: $:")
        ThreadCheck.checkThread()
        // A second call while an import runs is dropped, not queued.
        if (isBusy()) {
            Logger.i(TAG, "importLandscapesFromUri: already running")
            return
        }
        check(importTask == null)
        check(!isBusy())
        setBusy(true)
        val progress = LoadingState(true, AppConfig.localize("Please wait..."), true)
        onProgressViewStateChanged.invoke(progress)
        val importTask = LandscapeTasks.createImportTask(uriString)
        // The listener is added before start(), so a finish signalled during start() is still
        // seen.
        importTask.onFinishSignal.addOnce(asListener {
            setBusy(false)
            // A result that is not a RestoreResult throws ClassCastException here.
            val restoreResult = importTask.result as RestoreResult
            this.importTask = null
            onProgressViewStateChanged.invoke(LoadingState(false))
            // Both categories can be refreshed, e.g. hasAuthor true with hasRecent false updates
            // only "author" and then shows "Your landscapes restored".
            if (restoreResult.hasAuthor()) {
                onLandscapeCategoryUpdated.invoke("author")
            }
            if (restoreResult.hasRecent()) {
                onLandscapeCategoryUpdated.invoke("recent")
            }
            if (!restoreResult.hasAuthor() && !restoreResult.hasRecent()) {
                val data = UiToastMessage(AppConfig.localize("No landscapes found"), true)
                onShowToast.invoke(data)
            } else {
                val data = UiToastMessage(AppConfig.localize("Your landscapes restored"), true)
                onShowToast.invoke(data)
            }
        })
        importTask.start()
        this.importTask = importTask
    }

    fun onActivityResult(result: ActivityResultEvent) {
        ThreadCheck.checkThread()
        // Results with any other result code are ignored without error.
        if (result.resultCode != 10) return
        // A result without data throws IllegalStateException before the request code is checked.
        val uri = result.data ?: error("Required value was null.")
        // request 1 resumes the import postponed by importLandscape()
        when (result.requestCode) {
            2 -> importLandscapesFromUri(uri)
            1 -> {
                val uri = importedLandscapeUri ?: error("Required value was null.")
                restoreRecentLandscape(uri)
            }

            else -> error("Unexpected request code ${result.requestCode}")
        }
    }

    fun importLandscape(uriString: String) {
        ThreadCheck.checkThread()
        Logger.i(TAG, "import landscape $uriString")
        val access = StorageAccessHolder.getStorageAccess()
        // Without an accessible storage dir the restore is deferred: the URI is kept, the current
        // folder is forgotten and the wizard is shown.
        if (StorageAccessHolder.isSafStorageAvailable() && !access.isStorageDirAvailable()) {
            this.importedLandscapeUri = uriString
            access.forgetCurrentStorageFolder()
            onShowStoragePermissionWizard.invoke()
            return
        }
        val progress = LoadingState.PROGRESS
        onProgressViewStateChanged.invoke(progress)
        restoreRecentLandscape(uriString)
    }

    private fun restoreRecentLandscape(uriString: String) {
        ThreadCheck.checkThread()
        val task = LandscapeTasks.createRestoreTask(uriString)
        // Clearing the signal inside the listener makes it fire once, but this also removes any
        // other listeners on that signal.
        task.onFinishSignal.addListener(asListener {
            task.onFinishSignal.clear()
            val progress = LoadingState.HIDDEN
            onProgressViewStateChanged.invoke(progress)
            // A null result means nothing was restored, so only the progress view is hidden.
            val locationId = task.result as String?
            if (locationId != null) {
                onLandscapeImported.invoke("recent", locationId)
            }
        })
        task.start()
    }

    /**
     * Clears the finish signal before cancel() so the completion listener and its toast never run.
     * Progress is hidden and busy is reset even if no task exists.
     */
    fun cancelImport() {
        Logger.i(TAG, "onImportCancel")
        val progress = LoadingState(false)
        onProgressViewStateChanged.invoke(progress)
        val task = importTask
        if (task != null) {
            task.onFinishSignal.clear()
            task.cancel()
            importTask = null
        }
        setBusy(false)
    }

    fun onRestoreInstanceState(state: LandscapeParams) {
        Logger.i(TAG, "onRestoreInstanceState")
        // Overwrites the field with whatever the state holds, null included.
        importedLandscapeUri = state.getString("imported_landscape_uri")
    }

    fun onSaveInstanceState(outState: LandscapeParams) {
        Logger.i(TAG, "onSaveInstanceState")
        // The key is written only when a URI is pending.
        importedLandscapeUri?.let { outState.putString("imported_landscape_uri", it) }
    }

    companion object {
        private const val TAG = "ImportLandscapeController"
    }
}
