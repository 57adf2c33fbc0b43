/*
 * Saves a landscape's photo data on a background thread through a SaveStrategy chosen in the
 * constructor. doStart gives the default view a horizon level if none is set, then starts the
 * task. doRun calls the strategy and turns an unsuccessful save into an error finish. doFinish
 * writes the returned path to the info only when the task succeeded and the data is not temporary.
 */
package app.landscape2

import app.permission.StorageAccessHolder
import core.MainThread
import core.Logger
import photo.PhotoData
import photo.PhotoStorage
import rs.lib.mp.RsError
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import save.DefaultSaveStrategy
import save.LandscapeSaveStrategy
import save.SaveStrategy
import core.Clock
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * @param type save destination type; 0 picks the destination from the available storage
 */
class SaveLandscapeTask(
    type: Int,
    private val photoData: PhotoData,
    path: String?,
) : ThreadTask(Clock.getThread()) {
    private var saveStrategy: SaveStrategy
    private var savedPath: String? = null
    var mustUpdate = false
        set(value) {
            field = value
            saveStrategy.setMustUpdate(value)
        }

    private val storage: PhotoStorage

    init {
        // A nonzero type is passed straight through. With 0, SAF availability plus an initialized
        // landscape storage selects LandscapeSaveStrategy; otherwise DefaultSaveStrategy gets type
        // 6 or 1.
        saveStrategy = if (type != 0) {
            DefaultSaveStrategy(type, photoData, path)
        } else if (StorageAccessHolder.isSafStorageAvailable()) {
            val storage = YoStorage.landscapeStorage
            if (storage.isInitialized()) {
                photoData.setUseSafStorage(true)
                LandscapeSaveStrategy(photoData, path)
            } else {
                DefaultSaveStrategy(6, photoData, path)
            }
        } else {
            DefaultSaveStrategy(1, photoData, path)
        }
        // A later set of mustUpdate reaches the strategy through its setter.
        saveStrategy.setMustUpdate(mustUpdate)
        val applicationContext = MainThread.getInstance().getContext()
        storage = PhotoStorage(applicationContext)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        Logger.log(TAG, "onPostExecute: result=%s", savedPath)

        when {
            // On failure, nothing is written back to the info, even if save() returned a path.
            !isSuccess -> return
            !photoData.isTemporary() -> {
                photoData.info?.localPath = savedPath
            }
        }
    }


    override fun doRun() {
        Logger.log(TAG, "doInBackground")
        val timeStart = System.currentTimeMillis()
        savedPath = saveStrategy.save()
        // Success is read from the strategy's flag, not inferred from whether savedPath is null.
        if (!saveStrategy.success) {
            this.errorFinish(RsError("SaveError", "Error saving landscape"))
        }
        Logger.log(TAG, "doInBackground: finished in %d ms", System.currentTimeMillis() - timeStart)
    }

    /**
     * Fixes default view Horizon level.
     */
    override fun doStart() {
        val photoInfo = photoData.info
        // A null info throws IllegalStateException here, before super.doStart is reached.
        checkNotNull(photoInfo)
        val view = photoInfo.manifest.defaultView
        if (!view.isHorizonLevelSet) {
            // Only an unset level is replaced, so a level chosen earlier is kept.
            view.horizonLevel = 500
        }
        super.doStart()
    }

    companion object {
        private const val TAG = "SaveLandscapeTask"
    }
}
