package rs.lib.mp.task

/**
 * Makes a task when it is needed rather than when its owner is set up (see [DeferredTask]).
 */
interface TaskBuilder {
    fun build(): Task
}
