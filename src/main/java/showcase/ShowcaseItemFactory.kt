package showcase

import catalog.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

/** Turns a showcase landscape of a group into a list item with its server id and thumbnail url. */
object ShowcaseItemFactory {
    fun createItem(groupId: String, model: ShowcaseLandscapeModel): LandscapeItem {
        val shortId = model.id.toString()
        val item = LandscapeItem(LandscapeServer.resolvePhotoLandscapeId(shortId))
        item.thumbnailUrl = model.thumbnailFileName?.let { LandscapeServer.resolvePhotoFileUrl(shortId, it) }
        item.categoryId = groupId
        return item
    }
}
