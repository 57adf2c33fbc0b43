/*
 * Holds an ad unit id with cache, reload and loaded flags.
 */
package app.features

class AdSettings(
    val adUnitId: String? = null,
    val allowCache: Boolean = false,
    val allowReload: Boolean = false,
    var loaded: Boolean = false,
    ) {
}
