package core

/** The log under its short name; it writes through Logger. */
object RsLog {
    @JvmStatic
    fun log(message: String) = Logger.log(message)

    @JvmStatic
    fun logWithTag(tag: String, message: String) = Logger.log("$tag: $message")

    @JvmStatic
    fun warn(message: String) = Logger.warn(message)
}
