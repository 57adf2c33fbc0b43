/*
 * Looks up a named Android system string, returning defaultValue when getIdentifier yields 0.
 */
package app.debug

import android.content.res.Resources

object StringResources {
    @JvmStatic
    fun getStringOrDefault(name: String?, defaultValue: String): String {
        val id = Resources.getSystem().getIdentifier(name, "string", "android")
        return if (id != 0) Resources.getSystem().getString(id) else defaultValue
    }
}
