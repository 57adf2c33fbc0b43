package core

/** Tagged log lines, written through [Logger]. */
object Log {
    @JvmStatic
    fun i(tag: String, message: String) = Logger.info(tag, message)
}
