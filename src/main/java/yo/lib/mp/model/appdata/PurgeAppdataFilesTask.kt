package yo.lib.mp.model.appdata

import core.Clock
import core.ContextHolder
import java.io.File
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel

/**
 * Deletes the appdata files (and folders) whose last recorded use is older than their keep time
 * ([DEFAULT_KEEP_MS] when none was given); relative paths are under the app's appdata folder.
 */
class PurgeAppdataFilesTask : Task() {
    var removedCount = 0
        private set

    private val loadEntities = LoadAppdataFileEntities()

    override fun doInit() {
        add(loadEntities)
    }

    override fun doRun() {
        val now = Clock.time()
        val lastUse = HashMap<String, Long>()
        for (e in loadEntities.entities) {
            lastUse[e.path] = maxOf(lastUse[e.path] ?: 0L, e.timestamp)
        }
        for ((path, used) in lastUse) {
            val keep = YoModel.appdataRepo.keepTime(path) ?: DEFAULT_KEEP_MS
            if (used + keep >= now) continue
            val file = File(path).let { if (it.isAbsolute) it else File(ContextHolder.getContext().filesDir, "appdata/$path") }
            if (file.exists() && file.deleteRecursively()) removedCount++
        }
    }

    companion object {
        const val DEFAULT_KEEP_MS = 30 * 24 * 60 * 60 * 1000L
    }
}
