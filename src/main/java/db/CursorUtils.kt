package db

import android.database.Cursor

/**
 * Reads columns of a database or content provider cursor by name.
 */
object CursorUtils {
    /** The text of the named column in the cursor's current row; null when absent or null. */
    @JvmStatic
    fun getColumn(cursor: Cursor, name: String): String? {
        val index = cursor.getColumnIndex(name)
        if (index < 0 || cursor.isNull(index)) return null
        return cursor.getString(index)
    }
}
