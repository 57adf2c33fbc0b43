package debug

/**
 * The package name that debug features are meant for (set by a debug run, e.g. from a test or a
 * debug setting); null means any debuggable build.
 */
object DebugTarget {
    @JvmStatic
    var packageName: String? = null

    @JvmStatic
    fun get(): String? = packageName
}
