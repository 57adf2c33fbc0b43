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

    /**
     * The domain under which the program's servers stand ("landscape." + rootDomain, ...); it may
     * carry a port, e.g. "yo.local:8080" for a server on this machine.
     */
    @JvmStatic
    var rootDomain: String = "server-main.example"
}
