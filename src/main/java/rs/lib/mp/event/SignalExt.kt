package rs.lib.mp.event

/**
 * Adds a listener of a wider event type (e.g. EventListener<Any?> on a Signal<RsMotionEvent>); it
 * hears every event of the signal. Where the signal's own add() fits, that one is used.
 */
fun Signal<*>.add(listener: EventListener<*>) = addListener(listener)

fun Signal<*>.remove(listener: EventListener<*>) = removeListener(listener)

/** Subscribes a function that takes the signal's own event type; removeFunction(f) takes it off again. */
@Suppress("UNCHECKED_CAST")
fun <T> Signal<T>.subscribe(f: (T) -> Unit): Subscription = subscribe(f as (Any?) -> Unit)

@Suppress("UNCHECKED_CAST")
fun <T> Signal<T>.removeFunction(f: (T) -> Unit) = removeFunction(f as (Any?) -> Unit)
