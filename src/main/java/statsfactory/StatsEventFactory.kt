package statsfactory

import stats.StatsEvent

/**
 * Makes a new statistics event each time [create] is called.
 */
abstract class StatsEventFactory {
    abstract fun create(): StatsEvent
}
