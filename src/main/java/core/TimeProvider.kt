package core

/** The current time as [clock] tells it (ms). */
class TimeProvider(private val clock: Clock) {
    fun now(): Long = clock.now()
}
