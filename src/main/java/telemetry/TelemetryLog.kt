package telemetry

/**
 * A telemetry entry, logged under [getEventName].
 */
abstract class TelemetryLog {
    abstract fun getEventName(): String
}
