/*
 * Deletes one landscape's cached directory on the Clock thread. The short id parsed from the
 * landscape id gives the cache path. A failed delete only records the path under "downloadDir" and
 * logs an exception, so the task still ends without error.
 */
package landscape

import core.Clock
import crash.CrashReporter
import rs.lib.mp.file.LocalFile as FileItem
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeDeleteTask(private val landscapeId: String) : ThreadTask(Clock.thread()) {

    override fun doRun() {
        val id = LandscapeServer.parseShortId(landscapeId)
        val dir = FileItem(LandscapeServer.resolveCachePath(id))
        val deleted = dir.delete()
        if (!deleted) {
            // The key is set before logging so the report carries the failed path.
            val reporter = CrashReporter
            reporter.setKey("downloadDir", dir.path)
            reporter.logException(IllegalStateException("landscape delete failed"))
        }
    }

    override fun doFinish(e: TaskEvent) {
        // nothing to do after the deletion
    }
}
