package rs.lib.mp.task

/**
 * A task that runs another task, its target, as its child and finishes when the target has.
 */
open class TargetTask(private var target: Task? = null) : Task() {
    fun getTarget(): Task? = target

    fun setTarget(value: Task?) {
        check(!isStarted) { "TargetTask.setTarget(), task is already started" }
        target = value
    }

    override fun doInit() {
        target?.let { add(it) }
    }
}
