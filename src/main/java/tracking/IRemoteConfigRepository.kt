package tracking

import rs.lib.mp.task.Task

/** The platform's remote config source. */
interface IRemoteConfigRepository {
    fun createDownloadTask(): Task
}
