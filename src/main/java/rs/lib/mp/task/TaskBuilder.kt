package rs.lib.mp.task

/**
 * Makes a task when it is needed, e.g. on the thread that is to run it (see ThreadTask).
 */
fun interface TaskBuilder {
    fun build(): Task
}
