package yo.lib.mp.model.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import appdata.AppdataEntity
import storage.DbEntry

/**
 * The options database (Android SQLite): named JSON values ("location", ...), the stored location
 * infos (id -> JSON) and the appdata files downloaded so far. All SQL takes its values as bound
 * arguments.
 */
class MpOptionsDatabase(context: Context, name: String) {
    private val helper = object : SQLiteOpenHelper(context, name, null, VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE value (key TEXT PRIMARY KEY NOT NULL, value TEXT)")
            db.execSQL("CREATE TABLE location_info (id TEXT PRIMARY KEY NOT NULL, json TEXT NOT NULL)")
            db.execSQL("CREATE TABLE appdata (path TEXT PRIMARY KEY NOT NULL, timestamp INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    private val sql: SQLiteDatabase
        get() = helper.writableDatabase

    val valueQueries = ValueQueries()
    val locationInfoQueries = LocationInfoQueries()
    val appdataDao = AppdataDao()

    /**
     * Runs [body] in one SQLite transaction: committed when it returns, rolled back when it throws
     * (the exception goes on to the caller). The hooks the body registers run after the end.
     */
    fun transaction(body: Transaction.() -> Unit) {
        val db = sql
        val transaction = Transaction()
        var committed = false
        db.beginTransaction()
        try {
            transaction.body()
            db.setTransactionSuccessful()
            committed = true
        } finally {
            db.endTransaction()
            val hooks = if (committed) transaction.commitHooks else transaction.rollbackHooks
            hooks.forEach { it() }
        }
    }

    fun close() {
        helper.close()
    }

    /** The scope of [transaction]'s body, where it registers what runs after commit or rollback. */
    class Transaction {
        internal val commitHooks = ArrayList<() -> Unit>()
        internal val rollbackHooks = ArrayList<() -> Unit>()

        fun afterCommit(hook: () -> Unit) {
            commitHooks.add(hook)
        }

        fun afterRollback(hook: () -> Unit) {
            rollbackHooks.add(hook)
        }
    }

    /** A SELECT with bound arguments, run when its result is asked for. */
    class Query<T>(private val run: () -> List<T>) {
        fun executeAsList(): List<T> = run()

        fun executeAsOneOrNull(): T? {
            val list = run()
            check(list.size <= 1) { "Query returned ${list.size} rows, one expected" }
            return list.firstOrNull()
        }

        val all: List<T>
            get() = run()
    }

    private fun <T> select(query: String, args: Array<String>, row: (Cursor) -> T): Query<T> = Query {
        sql.rawQuery(query, args).use { c ->
            val list = ArrayList<T>()
            while (c.moveToNext()) list.add(row(c))
            list
        }
    }

    /** A named value of the "value" table. */
    class DbValue(val key: String, val value: String?)

    inner class ValueQueries {
        fun get(key: String): Query<DbValue> =
            select("SELECT key, value FROM value WHERE key = ?", arrayOf(key)) { DbValue(it.getString(0), it.getString(1)) }

        fun put(key: String, value: String?) {
            val values = ContentValues()
            values.put("key", key)
            values.put("value", value)
            sql.insertWithOnConflict("value", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    inner class LocationInfoQueries {
        fun selectAll(): Query<DbEntry> =
            select("SELECT id, json FROM location_info ORDER BY id", emptyArray()) { DbEntry(it.getString(0), it.getString(1)) }

        fun insertOrReplace(id: String, json: String) {
            val values = ContentValues()
            values.put("id", id)
            values.put("json", json)
            sql.insertWithOnConflict("location_info", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        fun delete(id: String) {
            sql.delete("location_info", "id = ?", arrayOf(id))
        }
    }

    inner class AppdataDao {
        val entities: Query<AppdataEntity>
            get() = select("SELECT path, timestamp FROM appdata ORDER BY path", emptyArray()) {
                AppdataEntity(it.getString(0), it.getLong(1))
            }

        fun insert(entity: AppdataEntity) {
            val values = ContentValues()
            values.put("path", entity.path)
            values.put("timestamp", entity.timestamp)
            sql.insertWithOnConflict("appdata", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    companion object {
        const val VERSION = 1
    }
}
