package rs.lib.mp.task

import rs.lib.mp.event.EventListener

/**
 * Runs the tasks added to it, at most [maxParallel] at once, in the order they were added; tasks
 * may be added while it runs. A child's error does not stop the queue. It finishes when every
 * task added has finished.
 */
class TaskQueue(private val maxParallel: Int = 1) : Task() {
    private val pending = ArrayDeque<Task>()
    private val running = HashSet<Task>()

    override fun add(task: Task, ignoreError: Boolean, mode: String?) {
        check(!isFinished) { "TaskQueue.add(), queue is finished, name=$name" }
        pending.addLast(task)
        if (isRunning) pump()
    }

    override fun isManual(): Boolean = true

    override fun doRun() {
        pump()
    }

    private fun pump() {
        while (running.size < maxParallel && pending.isNotEmpty() && !isFinished) {
            val task = pending.removeFirst()
            running.add(task)
            task.onFinishSignal.addOnce(EventListener<TaskEvent> { onChildFinish(task) })
            super.add(task, true, PARALLEL)
        }
        if (running.isEmpty() && pending.isEmpty()) done()
    }

    private fun onChildFinish(task: Task) {
        running.remove(task)
        if (isFinished) return
        pump()
    }
}
