package errors

object ErrorFormat {
    /** One line naming the error's kind and message, e.g. "FileNotFoundException: a.mp4". */
    @JvmStatic
    fun describe(e: Throwable): String = e.javaClass.simpleName + ": " + (e.message ?: "")
}
