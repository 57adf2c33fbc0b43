/*
 * Holds one scheduled ring of an alarm and maps it to and from a row of the instances table. Date
 * and time are kept as separate fields; getAlarmTime and setAlarmTime convert them to and from a
 * Calendar, with the month zero-based as Calendar keeps it. The companion reads rows through
 * AlarmDatabase.query and writes them with add, update and delete, keyed by _id. alarmId links the
 * row to its alarm, and deleting that alarm cascades to the row.
 */
package alarm

import alarms.AlarmDatabase
import android.content.ContentResolver
import android.content.ContentValues
import java.util.Calendar

/** One ring of an [Alarm]: the day and time it rings and where it stands (alarmState). */
class AlarmInstance(
    @JvmField var id: Long,
    @JvmField var year: Int,
    @JvmField var month: Int,
    @JvmField var day: Int,
    @JvmField var hour: Int,
    @JvmField var minutes: Int,
    @JvmField var vibrate: Boolean,
    @JvmField var label: String,
    @JvmField var ringtone: String?,
    @JvmField var alarmId: Long,
    @JvmField var alarmState: Int
) {
    /**
     * Built in the device's default time zone with seconds and milliseconds zeroed, so it depends
     * only on the stored fields.
     */
    fun getAlarmTime(): Calendar = Calendar.getInstance().apply {
        set(year, month, day, hour, minutes, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Only year through minute are kept; seconds, milliseconds and the time zone are dropped.
     */
    fun setAlarmTime(time: Calendar) {
        year = time.get(Calendar.YEAR)
        month = time.get(Calendar.MONTH)
        day = time.get(Calendar.DAY_OF_MONTH)
        hour = time.get(Calendar.HOUR_OF_DAY)
        minutes = time.get(Calendar.MINUTE)
    }

    /**
     * Unlike Alarm.toValues, this includes alarm_id and alarm_state. The id is left out so the
     * insert assigns it.
     */
    fun toValues() = ContentValues().apply {
        put("year", year)
        put("month", month)
        put("day", day)
        put("hour", hour)
        put("minutes", minutes)
        put("vibrate", if (vibrate) 1 else 0)
        put("label", label)
        put("ringtone", ringtone)
        put("alarm_id", alarmId)
        put("alarm_state", alarmState)
    }

    /**
     * The month is zero-based, so one is added for display: Calendar.MONTH 0 prints as 1.
     */
    override fun toString() = "AlarmInstance(id=$id, alarmId=$alarmId, $year-${month + 1}-$day $hour:$minutes, state=$alarmState)"

    companion object {
        const val SILENT_STATE = 0
        const val SNOOZE_STATE = 4
        const val FIRED_STATE = 5
        const val MISSED_STATE = 6
        const val DISMISSED_STATE = 7

        @JvmStatic
        fun getInstances(cr: ContentResolver?, selection: String?, vararg args: String): List<AlarmInstance> =
            AlarmDatabase.query(AlarmDatabase.INSTANCES, selection, args).use { c ->
                val list = ArrayList<AlarmInstance>()
                while (c.moveToNext()) {
                    // A local helper reads an int column of the current row by name, and throws if
                    // the column is missing.
                    fun i(name: String) = c.getInt(c.getColumnIndexOrThrow(name))
                    list.add(AlarmInstance(c.getLong(c.getColumnIndexOrThrow("_id")), i("year"), i("month"), i("day"),
                        i("hour"), i("minutes"), i("vibrate") == 1, c.getString(c.getColumnIndexOrThrow("label")) ?: "",
                        c.getString(c.getColumnIndexOrThrow("ringtone")), c.getLong(c.getColumnIndexOrThrow("alarm_id")),
                        i("alarm_state")))
                }
                list
            }

        /** The instance with [id], null when there is none. */
        @JvmStatic
        fun get(cr: ContentResolver?, id: Long): AlarmInstance? = getInstances(cr, "_id=?", id.toString()).firstOrNull()

        /**
         * Returns all instances of one alarm in _id order, or an empty list when it has none.
         */
        @JvmStatic
        fun getInstancesOf(alarmId: Long) = getInstances(null, "alarm_id=?", alarmId.toString())

        @JvmStatic
        fun add(instance: AlarmInstance): AlarmInstance {
            // The id from the insert is written back into the same object; it is -1 when SQLite's
            // insert fails.
            instance.id = AlarmDatabase.add(AlarmDatabase.INSTANCES, instance.toValues())
            return instance
        }

        @JvmStatic
        fun update(instance: AlarmInstance) = AlarmDatabase.update(AlarmDatabase.INSTANCES, instance.id, instance.toValues())

        /**
         * Deletes only this row; its alarm is kept.
         */
        @JvmStatic
        fun delete(instance: AlarmInstance) = AlarmDatabase.delete(AlarmDatabase.INSTANCES, instance.id)
    }
}
