package n9

import core.ContextHolder
import config.AppConfig

/** The texts the about page asks for (through its JavaScript bridge): version and the credit lines. */
class BuildInfo {
    fun buildVersion(): String {
        val context = ContextHolder.getContext()
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return info.versionName ?: ""
    }

    /** The link line to the 4PDA forum thread; shown only to Russian speakers. */
    fun forPdaString(): String = if (isRussian()) "4PDA" else ""

    private fun isRussian(): Boolean = AppConfig.getLanguage() == "ru"

    fun facebookString(): String = "Facebook"

    /** "Made in Russia" when the build is shown to Russian speakers, else nothing. */
    fun madeInRussia(): String = if (isRussian()) "Сделано в России" else ""
}
