package stats

/**
 * An event for the usage statistics, reported under [getStatsEventName].
 */
abstract class StatsEvent {
    abstract fun getStatsEventName(): String
}
