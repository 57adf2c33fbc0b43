package yo.lib.mp.model.landscape

import core.Clock
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController

/**
 * Fills a landscape thread's copy of a landscape info from the main one in
 * [LandscapeInfoCollection]: the collection is read on the main thread, and the manifest (copied),
 * the files' folder, the trial state and the user's orientation transforms are written back on the
 * copy's thread. Fails when the collection has no info of that id or it has no manifest.
 */
class LandscapeInfoSyncTask(private val info: LandscapeInfo) : Task() {
    private val threadController: ThreadController = info.getThreadController()

    init {
        name = "LandscapeInfoSyncTask, id=${info.id}"
    }

    override fun isManual(): Boolean = true

    override fun doRun() {
        Clock.mainThreadController().post {
            val main = LandscapeInfoCollection.getOrNull(info.id)
            val manifest = if (main != null && main.hasManifest) main.manifest.copy().also { it.moveToThread(threadController) } else null
            val transforms = HashMap<Int, LandscapeTransform?>()
            if (main != null) {
                for (orientation in intArrayOf(1, 2)) {
                    transforms[orientation] = main.getOrientationInfo(orientation).transform?.let { LandscapeTransform(it) }
                }
            }
            threadController.post {
                if (isFinished) return@post
                if (main == null || manifest == null) {
                    errorFinish(RsError("error", "landscape info not found, id=${info.id}"))
                    return@post
                }
                info.mainInfo = main
                info.manifest = manifest
                info.localPath = main.localPath
                info.trialDaysCounter = main.trialDaysCounter
                info.trialTimestamp = main.trialTimestamp
                info.rewardedTrial = main.rewardedTrial
                for ((orientation, transform) in transforms) {
                    info.getOrientationInfo(orientation).transform = transform
                }
                done()
            }
        }
    }
}
