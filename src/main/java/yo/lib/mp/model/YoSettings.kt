/*
 * Reads and writes single booleans, strings and longs in a private shared-preferences file named
 * by prefsName. Each write makes its own edit and saves it with apply, which updates memory at
 * once and the disk in the background.
 */
package yo.lib.mp.model

import android.content.Context
import android.content.SharedPreferences
import core.ContextHolder

/**
 * Small key-value settings kept apart from the options JSON, in the app's shared preferences.
 */
class YoSettings(private val prefsName: String = "yo_settings") {
    /**
     * The preferences are fetched on every access through the held context, not cached here.
     */
    private val prefs: SharedPreferences
        get() = ContextHolder.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun readBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

    fun writeBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * Null when the key has never been written or was removed.
     */
    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun readLong(key: String, def: Long): Long = prefs.getLong(key, def)

    fun writeLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }
}
