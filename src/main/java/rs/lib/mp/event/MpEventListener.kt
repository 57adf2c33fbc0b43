package rs.lib.mp.event

/** A listener that hears any event of a signal, whatever its type. */
fun interface MpEventListener : EventListener<Any?>
