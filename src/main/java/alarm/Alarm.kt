/*
 * Holds one alarm template and maps it to and from a row of the alarms table: toValues writes the
 * columns, read builds an alarm from a cursor, and the companion's static calls wrap AlarmDatabase
 * queries, inserts, updates and deletes. nextAlarmTime finds the next ring after a given moment,
 * and createInstanceAfter turns it into a silent AlarmInstance tied to this alarm's id. An alarm
 * gets a real id only from addAlarm; until then it is -1.
 */
package alarm

import alarms.AlarmDatabase
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import java.util.Calendar

/**
 * A set alarm: time of day, the week days it repeats on (bit 0 Monday .. bit 6 Sunday; none: once),
 * whether it is on, and how it rings.
 */
class Alarm(
    @JvmField var id: Long = -1L,
    @JvmField var hour: Int = 8,
    @JvmField var minutes: Int = 0,
    @JvmField var daysOfWeek: Int = 0,
    @JvmField var enabled: Boolean = false,
    @JvmField var vibrate: Boolean = false,
    @JvmField var label: String = "",
    @JvmField var ringtone: String? = null,
    @JvmField var deleteAfterUse: Boolean = false
) {
    /**
     * Booleans are stored as 1 or 0, and read treats only 1 as true. The id is left out so the
     * database assigns it on insert.
     */
    fun toValues() = ContentValues().apply {
        put("hour", hour)
        put("minutes", minutes)
        put("daysofweek", daysOfWeek)
        put("enabled", if (enabled) 1 else 0)
        put("vibrate", if (vibrate) 1 else 0)
        put("label", label)
        put("ringtone", ringtone)
        put("delete_after_use", if (deleteAfterUse) 1 else 0)
    }

    /** The first ring strictly after [time] on an allowed day. */
    fun nextAlarmTime(time: Calendar): Calendar {
        val next = time.clone() as Calendar
        next.set(Calendar.HOUR_OF_DAY, hour)
        next.set(Calendar.MINUTE, minutes)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MILLISECOND, 0)
        // A time equal to or before the given moment moves one day on, so the result is strictly
        // later. For example, asked at exactly 08:00 for an 08:00 alarm, it gives tomorrow's
        // 08:00.
        if (!next.after(time)) next.add(Calendar.DAY_OF_YEAR, 1)
        // Only the low seven bits count. With none set, the alarm rings at the next fitting time
        // on any day.
        if (daysOfWeek and 0x7f != 0) {
            // Calendar's Monday is 2, Sunday 1; bit 0 is Monday
            while (daysOfWeek and (1 shl ((next.get(Calendar.DAY_OF_WEEK) + 5) % 7)) == 0) {
                // For example, a Sunday gives (1+5)%7 = 6, which is bit 6, and a Monday gives
                // (2+5)%7 = 0, which is bit 0. The loop steps one day at a time, at most six times
                // when any bit is set.
                next.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        return next
    }

    fun createInstanceAfter(time: Calendar): AlarmInstance {
        val t = nextAlarmTime(time)
        // The instance copies the alarm's time, vibrate, label and ringtone as they are now; later
        // edits to the alarm do not reach it. It starts with id -1 in SILENT_STATE until
        // AlarmInstance.add stores it.
        return AlarmInstance(-1L, t.get(Calendar.YEAR), t.get(Calendar.MONTH), t.get(Calendar.DAY_OF_MONTH),
            hour, minutes, vibrate, label, ringtone, id, AlarmInstance.SILENT_STATE)
    }

    override fun toString() = "Alarm(id=$id, $hour:$minutes, days=$daysOfWeek, enabled=$enabled)"

    companion object {
        /**
         * A missing column throws. A null label becomes an empty string, to match the NOT NULL
         * label column.
         */
        private fun read(c: Cursor) = Alarm(
            c.getLong(c.getColumnIndexOrThrow("_id")),
            c.getInt(c.getColumnIndexOrThrow("hour")),
            c.getInt(c.getColumnIndexOrThrow("minutes")),
            c.getInt(c.getColumnIndexOrThrow("daysofweek")),
            c.getInt(c.getColumnIndexOrThrow("enabled")) == 1,
            c.getInt(c.getColumnIndexOrThrow("vibrate")) == 1,
            c.getString(c.getColumnIndexOrThrow("label")) ?: "",
            c.getString(c.getColumnIndexOrThrow("ringtone")),
            c.getInt(c.getColumnIndexOrThrow("delete_after_use")) == 1
        )

        /** Alarms matching [selection] (all when null). */
        @JvmStatic
        fun getAlarms(cr: ContentResolver?, selection: String?, selectionArgs: Array<out String?>?): List<Alarm> =
            AlarmDatabase.query(AlarmDatabase.ALARMS, selection, selectionArgs).use { c ->
                val list = ArrayList<Alarm>()
                // Rows come ordered by _id, as AlarmDatabase.query sorts them, and use closes the
                // cursor on return or on a throw.
                while (c.moveToNext()) list.add(read(c))
                list
            }

        /**
         * Returns null when no row has that id.
         */
        @JvmStatic
        fun getAlarm(id: Long): Alarm? = getAlarms(null, "_id=?", arrayOf(id.toString())).firstOrNull()

        @JvmStatic
        fun addAlarm(alarm: Alarm): Alarm {
            // AlarmDatabase.insert also schedules the next ring of an enabled alarm. The returned
            // id is written into the same object, and it is -1 if SQLite's insert fails.
            alarm.id = AlarmDatabase.insert(alarm.toValues())
            return alarm
        }

        /**
         * Rewrites every column of the row with this id but schedules nothing, so callers such as
         * AlarmListFragment.save reschedule afterwards.
         */
        @JvmStatic
        fun updateAlarm(alarm: Alarm) = AlarmDatabase.update(AlarmDatabase.ALARMS, alarm.id, alarm.toValues())

        /**
         * The alarm's instances go with it through the foreign key's ON DELETE CASCADE, which
         * AlarmDatabase switches on in onConfigure.
         */
        @JvmStatic
        fun deleteAlarm(alarm: Alarm) = AlarmDatabase.delete(AlarmDatabase.ALARMS, alarm.id)
    }
}
