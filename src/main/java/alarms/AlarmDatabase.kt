/*
 * Keeps one SQLite helper per process, created on first use from the held context, and offers thin
 * calls on the two tables by _id. The instances table refers to the alarms table with cascading
 * update and delete, which take effect only because onConfigure turns foreign keys on for each
 * connection. insert is for alarms: besides writing the row, it schedules an enabled alarm at
 * once. add writes to any table without scheduling. Queries are sorted by _id.
 */
package alarms

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import core.ContextHolder

/**
 * The alarm clock's store: alarms (templates: time, days, settings) and their instances (one
 * pending ring each, with its state). Values always go in as parameters.
 */
object AlarmDatabase {
    const val ALARMS = "alarm_templates"
    const val INSTANCES = "alarm_instances"

    private var helper: Helper? = null

    private class Helper(context: Context) : SQLiteOpenHelper(context, "alarms.db", null, 1) {
        override fun onConfigure(db: SQLiteDatabase) {
            // SQLite leaves foreign keys off by default; without this line the cascades declared
            // in onCreate would not run.
            db.setForeignKeyConstraintsEnabled(true)
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $ALARMS (_id INTEGER PRIMARY KEY, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, " +
                "daysofweek INTEGER NOT NULL, enabled INTEGER NOT NULL, vibrate INTEGER NOT NULL, label TEXT NOT NULL, " +
                "ringtone TEXT, delete_after_use INTEGER NOT NULL DEFAULT 0)")
            // alarm_id has no NOT NULL, so a row with no alarm is accepted.
            db.execSQL("CREATE TABLE $INSTANCES (_id INTEGER PRIMARY KEY, year INTEGER NOT NULL, month INTEGER NOT NULL, " +
                "day INTEGER NOT NULL, hour INTEGER NOT NULL, minutes INTEGER NOT NULL, vibrate INTEGER NOT NULL, " +
                "label TEXT NOT NULL, ringtone TEXT, alarm_state INTEGER NOT NULL, " +
                "alarm_id INTEGER REFERENCES $ALARMS(_id) ON UPDATE CASCADE ON DELETE CASCADE)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    @Synchronized
    @JvmStatic
    fun db(): SQLiteDatabase {
        // The synchronized lock keeps two threads from creating two helpers. writableDatabase
        // opens the database, or returns it if it is already open.
        val h = helper ?: Helper(ContextHolder.getContext()).also { helper = it }
        return h.writableDatabase
    }

    /** Adds an alarm; an enabled one gets its next ring scheduled. Returns its id. */
    @JvmStatic
    fun insert(values: ContentValues): Long {
        val id = db().insert(ALARMS, null, values)
        // getAsInteger gives null when enabled is absent, which counts as off. The alarm is read
        // back so scheduleNext gets it with its new id.
        if (values.getAsInteger("enabled") == 1) {
            alarm.Alarm.getAlarm(id)?.let { yo.alarm.lib.AlarmStateManager.scheduleNext(ContextHolder.getContext(), it) }
        }
        return id
    }

    /**
     * Arguments are passed only together with a selection, and any nulls among them are dropped.
     * With no selection every row is returned, sorted by _id.
     */
    @JvmStatic
    fun query(table: String, selection: String?, args: Array<out String?>?): Cursor =
        db().query(table, null, selection, args?.filterNotNull()?.toTypedArray()?.takeIf { selection != null }, null, null, "_id")

    /**
     * Returns the number of rows changed, which is 0 when no row has that id.
     */
    @JvmStatic
    fun update(table: String, id: Long, values: ContentValues) =
        db().update(table, values, "_id=?", arrayOf(id.toString()))

    /**
     * Returns the number of rows deleted. Deleting an alarm also cascades to its instances.
     */
    @JvmStatic
    fun delete(table: String, id: Long) = db().delete(table, "_id=?", arrayOf(id.toString()))

    /**
     * Returns the new row id, or -1 when SQLite's insert fails. Unlike insert, it schedules
     * nothing.
     */
    @JvmStatic
    fun add(table: String, values: ContentValues): Long = db().insert(table, null, values)
}
