package app.main

import android.net.Uri
import core.Logger
import app.landscape2.OpenLandscapeTask
import landscape.LandscapeSelection
import core.MainThread
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder

/**
 * Builds the task opening the landscape file of the uri (reading its manifest) and, once it
 * finishes, selects the imported landscape in the main fragment.
 */
class LandscapeImportTaskFactory internal constructor(val uri: Uri, val mainFragment: MainFragment) : TaskBuilder {
    override fun build(): Task {
        val task = OpenLandscapeTask(uri)
        task.onFinishSignal.addListener(object : EventListener<Event?> {

            override fun onEvent(event: Event?) {
                val landscapeName = task.loadState.landscapeInfo?.id
                // A file whose manifest could not be read means the import failed, so nothing gets
                // selected.
                if (landscapeName == null || !task.loadState.loaded) {
                    Logger.e("landscape import error")
                    return
                }
                if (task.isCancelled()) return

                // The fragment may have been disposed while the import ran, so it must not be
                // touched now.
                if (mainFragment.isDisposed()) return
                val loadTask = mainFragment.currentLoadTask
                // A still-running load would compete with the imported selection, so it is
                // cancelled first.
                if (loadTask != null && loadTask.isRunning()) loadTask.cancel()
                Logger.i("MainFragment", "importing landscape finished - $landscapeName")
                val landscapeInfo = LandscapeSelection(
                    mainFragment.win.stage.landscapeContext.landscapeProvider.landscapeView,
                    landscapeName
                )
                mainFragment.importedLandscapeSelection = landscapeInfo
                // The imported landscape is marked unsaved before it is shown as the current
                // selection.
                landscapeInfo.isSaved = false
                // Posted to the main thread, so the fragment can be disposed before this runs and
                // is checked again. It is saved for the location before it is shown, so a landscape
                // refresh that read the location's old landscape has switched before.
                MainThread.get().thread().post {
                    if (mainFragment.isDisposed()) return@post
                    mainFragment.win.landscapeManager.organizer.mainSelectLandscape(landscapeName)
                    mainFragment.win.getGlThread().post { mainFragment.win.stage.landscapeHost.setSelection(landscapeInfo, true) }
                }
            }
        })

        return task
    }
}
