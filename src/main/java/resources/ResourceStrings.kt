package resources

import core.ContextHolder

/** The app's string resources looked up by name. */
object ResourceStrings {
    /** The string resource [name], or [fallback] when the app has none of that name. */
    @JvmStatic
    fun getString(name: String, fallback: String): String {
        val context = ContextHolder.getContext()
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id != 0) context.getString(id) else fallback
    }
}
