package yo.lib.mp.model.landscape

import rs.lib.mp.task.Task

/**
 * A task that allocates the id (a file or document URL) of a new landscape; the id is set by doRun
 * and read once the task has finished. Null when no place could be made for the landscape.
 */
abstract class AcquireNewLandscapeIdTask : Task() {
    var id: String? = null
}
