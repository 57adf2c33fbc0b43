package yo.lib.mp.model.landscape

/**
 * One view of a landscape: the landscape's info and the manifest of the view.
 */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo, val manifest: LandscapeViewManifest)
