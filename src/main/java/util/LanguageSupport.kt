package util

/** Language code checks. */
class LanguageSupport {
    fun contains(languages: Array<String>, language: String?): Boolean = language != null && languages.contains(language)

    companion object {
        @JvmStatic
        val instance = LanguageSupport()
    }
}
