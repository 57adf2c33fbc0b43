package rs.lib.mp.task

/**
 * A task that leaves one result for its finish listeners to read; null until the task sets it,
 * and null when the task failed or was cancelled.
 */
abstract class ResultTask : Task() {
    private var value: Any? = null

    /** The result; subclasses may compute it here instead of setting [result]. */
    open fun getResult(): Any? = value

    var result: Any?
        @JvmName("resultValue") get() = getResult()
        protected set(v) {
            value = v
        }
}
