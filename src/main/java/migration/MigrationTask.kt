package migration

import app.files.DeleteFilesTask
import core.ContextHolder
import core.Logger
import java.io.File
import rs.lib.mp.task.SerialTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import storage.LegacyStorage
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier

/**
 * Moves the user's landscapes out of the legacy folder (LegacyStorage kind 1) into the landscape
 * folder "my" (storage type 6), one landscape folder after another, and re-files their infos under
 * the new ids. [data] maps each moved landscape's old id to its new id (file:// URLs).
 */
class MigrationTask : SerialTask() {
    var data: Map<String, Any> = HashMap()
        private set

    private val moved = LinkedHashMap<String, Any>()

    override fun doInit() {
        val oldDir = File(LegacyStorage(ContextHolder.getContext()).getPath(1))
        val newDir = File(Disk.getStorageDirPath(6))
        val landscapes = oldDir.listFiles { f -> f.isDirectory }?.sortedBy { it.name } ?: return
        for (src in landscapes) {
            var dst = File(newDir, src.name)
            var n = 1
            while (dst.exists()) dst = File(newDir, src.name + "_" + n++)
            val files = src.list() ?: continue
            val move = DeleteFilesTask(src, dst, files)
            move.onFinishCallback = Task.Callback { onMoved(src, dst, move) }
            // A landscape that can't be moved stays where it was; the others still move.
            add(move, true)
        }
    }

    private fun onMoved(src: File, dst: File, move: DeleteFilesTask) {
        if (!move.isSuccess) {
            Logger.warn("MigrationTask, can't move ${src.path}, error=${move.error}")
            return
        }
        src.delete()
        val oldId = "file://" + src.path
        val newId = "file://" + dst.path
        moved[oldId] = newId
        val old = LandscapeInfoCollection.getOrNull(oldId) ?: return
        val info = LandscapeInfo(newId)
        if (old.hasManifest) info.manifest = old.manifest
        info.localPath = newId
        info.trialDaysCounter = old.trialDaysCounter
        info.trialTimestamp = old.trialTimestamp
        info.rewardedTrial = old.rewardedTrial
        LandscapeInfoCollection.remove(oldId)
        LandscapeInfoCollection.put(info)
    }

    override fun doFinish(e: TaskEvent) {
        data = HashMap(moved)
        if (moved.isNotEmpty()) LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }
}
