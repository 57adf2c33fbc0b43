package rs.lib.mp.event

/**
 * Each call wraps the lambda in a new object, so two wrappers of one lambda are distinct
 * listeners.
 */
fun asListener(lambda: (Any?) -> Unit): EventListener<Any?> {
    return object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            lambda(event)
        }
    }
}

/** Typed form: wraps a lambda taking T. */
@JvmName("asTypedListener")
fun <T> asListener(lambda: (T) -> Unit): EventListener<T> = EventListener { lambda(it) }
