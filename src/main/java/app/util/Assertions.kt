package app.util

/**
 * Checks of states the program relies on; a failed check throws IllegalStateException.
 */
object Assertions {
    @JvmStatic
    fun failIf(condition: Boolean, message: String) {
        check(!condition) { message }
    }

    @JvmStatic
    fun assertNotNull(value: Any?, message: String) {
        checkNotNull(value) { message }
    }
}
