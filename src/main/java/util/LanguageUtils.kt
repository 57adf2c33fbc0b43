package util

object LanguageUtils {
    /** Whether [languages] lists [lang]; a null lang is never listed. */
    @JvmStatic
    fun contains(languages: Array<String>, lang: String?): Boolean = lang != null && languages.any { it.trim() == lang }
}
