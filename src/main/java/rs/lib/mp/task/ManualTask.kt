package rs.lib.mp.task

/**
 * A task with no work of its own that finishes when its owner calls done() (or errorFinish()),
 * e.g. to hold a parent task open until some outside event.
 */
open class ManualTask : Task() {
    override fun isManual(): Boolean = true
}
