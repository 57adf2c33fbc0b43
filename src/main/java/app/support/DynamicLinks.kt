package app.support

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Opens what a shared link points at.
 */
abstract class DynamicLinks {
    /** The landscape a shared link names, or null when it can't be had. */
    abstract fun loadLandscape(landscapeId: String): LandscapeInfo?
}
