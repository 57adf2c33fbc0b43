package rs.lib.mp.task

import rs.lib.mp.event.Signal

/**
 * A task made of child tasks, which subclasses add in doInit; it finishes when they all have.
 *
 * As a watcher ([setWatcher]) it instead follows tasks that run on their own: added tasks are
 * not started by it, it never finishes, and a failed task is reported on [onErrorSignal] with a
 * resolver, whose decision [resolvedErrors] counts, rather than failing the watcher.
 */
open class CompositeTask : Task() {
    var isWatcher = false
        private set

    /** Dispatched (watcher only) when a watched task finishes with an error that is not a cancel. */
    val onErrorSignal = Signal<TaskEvent>()

    private val watched = ArrayList<Task>()

    /** Errors reported and settled by their resolver. */
    var resolvedErrors = 0
        private set

    fun setWatcher(value: Boolean) {
        isWatcher = value
    }

    /** The watched tasks that have not finished yet. */
    val watchedTasks: List<Task>
        get() = watched

    override fun add(task: Task, ignoreError: Boolean, mode: String?) {
        if (!isWatcher) {
            super.add(task, ignoreError, mode)
            return
        }
        watched.add(task)
        task.onFinishSignal.add { e ->
            watched.remove(task)
            if (task.error != null && !task.isCancelled && !ignoreError) {
                val event = TaskEvent("error", task)
                event.resolver = TaskEvent.Resolver { _, _ -> resolvedErrors++ }
                onErrorSignal.dispatch(event)
            }
        }
    }
}
