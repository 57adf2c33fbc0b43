package o6

import config.AppConfig

/** Translated texts of the editor screens. */
object Strings {
    @JvmStatic
    fun translate(text: String): String = AppConfig.translate(text)

    /** The "Done" button's text. */
    @JvmStatic
    fun done(): String = translate("Done")
}
