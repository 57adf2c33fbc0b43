package rs.lib.mp.event

/**
 * A typed event; the dispatcher sets target, and dispatchComplete runs once every listener has
 * been called.
 */
open class Event @JvmOverloads constructor(@JvmField var type: String? = null) {
    @JvmField
    var target: Any? = null

    @JvmField
    var consumed = false

    /** Marks the event handled, so that it goes no further. */
    fun consume() {
        consumed = true
    }

    open fun dispatchComplete() {
    }

    companion object {
        /** The type of the events that tell a change. */
        const val CHANGE = "change"

        @JvmStatic
        fun changeType(): String = CHANGE

        /** The type an event has when made without one. */
        @JvmStatic
        fun defaultType(): String? = null

        private var typeCount = 0

        /** A new event type, distinct from every other one made here. */
        @JvmStatic
        fun createType(): String = "type" + (++typeCount)
    }
}
