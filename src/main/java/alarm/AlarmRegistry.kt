package alarm

/** The alarms set, keyed by id, as the app reports them (e.g. whether any is on). */
object AlarmRegistry {
    class Alarm(val id: Long, val isEnabled: Boolean, val hour: Int, val minutes: Int)

    fun getAlarms(): Map<String, Alarm> =
        alarm.Alarm.getAlarms(null, null, null).associate { it.id.toString() to Alarm(it.id, it.enabled, it.hour, it.minutes) }
}
