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
    fun check(condition: Boolean, message: String) = failIf(!condition, message)

    @JvmStatic
    fun assertNotNull(value: Any?, message: String) {
        checkNotNull(value) { message }
    }

    @JvmStatic
    fun assertTrue(condition: Boolean, message: String) = check(condition, message)

    @JvmStatic
    fun assertFalse(condition: Boolean, message: String) = failIf(condition, message)

    @JvmStatic
    fun assertNull(value: Any?, message: String) = failIf(value != null, message)

    /** Reports a broken expectation to the log without stopping the program. */
    @JvmStatic
    fun reportIf(condition: Boolean, message: String) {
        if (condition) core.Logger.logError(IllegalStateException(message))
    }

    /** A soft check: a failure is reported and the caller goes on (it handles the case itself). */
    @JvmStatic
    fun checkTrue(condition: Boolean, message: String) = reportIf(!condition, message)

    @JvmStatic
    fun checkFalse(condition: Boolean, message: String) = reportIf(condition, message)

    @JvmStatic
    fun checkNotNull(value: Any?, message: String) = reportIf(value == null, message)

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b

    /** The stream's text (UTF-8), the stream closed. */
    @JvmStatic
    fun readText(stream: java.io.InputStream): String? = stream.bufferedReader().use { it.readText() }
}
