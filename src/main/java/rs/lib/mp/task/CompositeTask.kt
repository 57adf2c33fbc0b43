package rs.lib.mp.task

import rs.lib.mp.event.EventListener

/**
 * A task made of child tasks, which subclasses add in doInit; it finishes when they all have.
 *
 * As a watcher ([setWatcher]) it instead follows tasks that run on their own: added tasks are
 * not started by it, it never finishes, and a failed task is reported on [onErrorSignal] with a
 * resolver, whose decision [resolvedErrors] counts, rather than failing the watcher. A watched
 * task that holds its error for a retry ([isUserCanRetryAfterError]) is reported on
 * [onErrorSignal] (dispatched, for a watcher, when a watched task fails) with its own resolver.
 */
open class CompositeTask : Task() {
    @set:JvmName("assignWatcher")
    var isWatcher = false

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
        // An error the task held (and reported) is not reported again when it finishes with it.
        var held = false
        val heldErrorListener = EventListener<TaskEvent> { e ->
            held = true
            if (!ignoreError) onErrorSignal.dispatch(e)
        }
        task.onErrorSignal.add(heldErrorListener)
        task.onFinishSignal.add { e ->
            watched.remove(task)
            task.onErrorSignal.remove(heldErrorListener)
            if (task.error != null && !task.isCancelled && !ignoreError && !held) {
                val event = TaskEvent("error", task)
                event.resolver = TaskEvent.Resolver { _, _ -> resolvedErrors++ }
                onErrorSignal.dispatch(event)
            }
        }
    }
}
