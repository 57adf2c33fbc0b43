package rs.lib.mp.event

/**
 * Adds a listener of a wider event type (e.g. EventListener<Any?> on a Signal<RsMotionEvent>); it
 * hears every event of the signal. Where the signal's own add() fits, that one is used.
 */
fun Signal<*>.add(listener: EventListener<*>) = addListener(listener)

fun Signal<*>.remove(listener: EventListener<*>) = removeListener(listener)

/** Adds a listener that hears only the next event. */
fun Signal<*>.once(listener: EventListener<*>) = addOnce(listener)

/** Subscribes a function that takes the signal's own event type; removeFunction(f) takes it off again. */
@Suppress("UNCHECKED_CAST")
fun <T> Signal<T>.subscribe(f: (T) -> Unit): Subscription = subscribe(f as (Any?) -> Unit)

@Suppress("UNCHECKED_CAST")
fun <T> Signal<T>.removeFunction(f: (T) -> Unit) = removeFunction(f as (Any?) -> Unit)

/** Function references taking an Event (e.g. ::onClick) on an untyped signal; the same reference removes them. */
@JvmName("subscribeEvent")
fun Signal<Any?>.subscribe(f: (Event) -> Unit): Subscription = subscribe(f as (Any?) -> Unit)

@JvmName("removeEventFunction")
fun Signal<Any?>.removeFunction(f: (Event) -> Unit) = removeFunction(f as (Any?) -> Unit)

/** Adds a function listener (e.g. one taking a wider event type) to a typed signal. */
fun <T> Signal<T>.add(f: (T) -> Unit) = subscribe(f)

/** Takes off a function listener added by add(f). */
fun <T> Signal<T>.remove(f: (T) -> Unit) = removeFunction(f)
