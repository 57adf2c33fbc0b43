package rs.lib.mp.event

/**
 * The listener of a signal's events, under its shorter name.
 */
typealias Listener<T> = EventListener<T>
