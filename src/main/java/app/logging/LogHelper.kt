/*
 * Thin wrappers over core.Logger: logMessage and log join the tag and message with "::", and
 * logTagged prefixes the tag with "Comments".
 */
package app.logging

import core.Logger

object LogHelper {
    var enabled = true
    private val commentsTag = "Comments"

    fun logMessage(tag: String, message: String) {
        Logger.log("" + tag + "::" + message)
    }

    fun logTagged(tag: String, message: String) {
        Logger.info(commentsTag + "::" + tag, message)
    }

    fun log(tag: String, message: String) = logMessage(tag, message)

    @JvmStatic
    fun info(tag: String, message: String) = Logger.info(tag, message)
}
