package yo.lib.mp.model

/**
 * The model's hub.
 */
object YoModel {
    /**
     * The languages that the program has strings for.
     */
    @JvmField
    val SUPPORTED_LANGUAGES = listOf("en")
}
