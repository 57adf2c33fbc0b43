package rs.lib.mp.task

/**
 * A task that leaves one result for its finish listeners to read; null until the task sets it,
 * and null when the task failed or was cancelled.
 */
abstract class ResultTask : Task() {
    var result: Any? = null
        protected set
}
