package yo.lib.mp.model.landscape

import yo.lib.mp.model.LandscapeManager

/** On Android the random pick leaves out the landscapes the user made (photos) and those with no native scene. */
class AndroidRandomLandscapeController(manager: LandscapeManager) : RandomLandscapeController(manager) {
    override fun catalogueIds(): List<String> =
        super.catalogueIds().filter { NativeLandscapeIds.isNative(it) }
}
