package load

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * How far a landscape file opened: loaded once its info has a manifest; index -1 when the file
 * could not be opened at all.
 */
class LoadState {
    var loaded = false
    var index = 0
    var needsManifest = true
    var isContentUri = false
    var landscapeInfo: LandscapeInfo? = null
}
