package rs.lib.mp.task

import core.Clock

/**
 * A task whose work is one task built by [builder] when this one starts, on the calling thread of
 * [clock]; what the builder reads (time, settings, files) is therefore read at start, not at
 * creation.
 */
class DeferredTask(private val clock: Clock, private val builder: TaskBuilder) : Task() {
    /** The built task, once this one has started. */
    var task: Task? = null
        private set

    override fun doInit() {
        clock.thread().assertThread()
        val built = builder.build()
        task = built
        add(built)
    }
}
