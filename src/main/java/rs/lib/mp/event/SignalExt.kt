package rs.lib.mp.event

/**
 * Adds a listener of a wider event type (e.g. EventListener<Any?> on a Signal<RsMotionEvent>); it
 * hears every event of the signal. Where the signal's own add() fits, that one is used.
 */
fun Signal<*>.add(listener: EventListener<*>) = addListener(listener)

fun Signal<*>.remove(listener: EventListener<*>) = removeListener(listener)
