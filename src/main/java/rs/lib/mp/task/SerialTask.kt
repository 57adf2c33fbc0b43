package rs.lib.mp.task

/**
 * A task whose children run one after another, in the order they were added.
 */
open class SerialTask : Task() {
    override val defaultChildMode: String
        get() = SUCCESSIVE
}
