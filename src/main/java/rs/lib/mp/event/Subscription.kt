/*
 * Pairs a signal with the listener that MpSignal.subscribe registered on it.
 */
package rs.lib.mp.event

class Subscription internal constructor(
    private val signal: MpSignal,
    private val listener: EventListener<Any?>
)
