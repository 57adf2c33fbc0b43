package app.async

/**
 * Receives the value of a [Deferred] once it is there.
 */
fun interface ResultCallback {
    fun accept(value: Any?)
}
