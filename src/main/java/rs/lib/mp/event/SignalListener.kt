package rs.lib.mp.event

/**
 * A listener of a signal whose events come untyped.
 */
typealias SignalListener = EventListener<Any?>

/** A listener of events that are never null. */
typealias AnyEventListener = EventListener<Any>
