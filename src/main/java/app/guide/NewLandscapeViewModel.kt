package app.guide

import androidx.lifecycle.ViewModel
import callback.Callback
import catalog.CategoryItem
import catalog.LandscapeItem
import config.AppConfig
import core.Logger
import core.MainThread
import rs.lib.mp.event.ValueSignal
import showcase.ShowcaseItemFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.options.GeneralSettings

/**
 * Builds the guide's list of new landscape categories and marks what was shown as notified only
 * after the guide completes without cancel.
 */
class NewLandscapeViewModel : ViewModel() {
    val items = ValueSignal<List<CategoryItem>?>(null)
    val selectedItem = ValueSignal<LandscapeItem?>(null)
    /**
     * Set by composeItemList and consumed by flushPendingUpdates; null means nothing to mark.
     */
    private var pendingUpdate: PendingUpdates? = null

    private class PendingUpdates {
        val groupsToUpdate = mutableListOf<GroupModel>()
        val itemsToUpdate = mutableListOf<LandscapeItem>()

        val hasNoPendingUpdates: Boolean get() = groupsToUpdate.isEmpty() && itemsToUpdate.isEmpty()
    }

    fun selectItem(item: LandscapeItem) {
        selectedItem.value = item
    }

    /**
     * Passes an item to [callback] for every landscape of the group that is new and not yet notified.
     */
    private fun reportNewLandscapes(
        model: GroupModel,
        callback: Callback<LandscapeItem>,
    ) {
        for (serverLandscapeModel in model.serverModel.landscapes) {
            val id = serverLandscapeModel.id.toString()
            val landscapeId = LandscapeServer.resolvePhotoLandscapeId(id)
            val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: continue
            // An id that resolves to no known info is skipped, so server landscapes without a
            // local info never show.
            if (info.isNew && !info.isNotified) {
                callback.call(ShowcaseItemFactory.createItem("newww", serverLandscapeModel))
            }
        }
    }

    /**
     * Builds the category list from the showcase model.
     * New, not notified groups become categories of their own; new, not notified landscapes
     * of the other groups are gathered into a leading "newww" category.
     *
     * The groups and items shown are kept as a pending update that is applied when the guide finishes.
     */
    fun composeItemList(): MutableList<CategoryItem> {
        val t = System.currentTimeMillis()
        val result = mutableListOf<CategoryItem>()
        val newest = CategoryItem("newww", AppConfig.localize("Landscapes"))
        newest.items = mutableListOf()
        val model = YoModel.showcaseRepo.showcaseModel
        val pendingUpdate = PendingUpdates()
        Logger.info(TAG, "composeItemList: processing %d groups", model.groups.size)
        for (groupModel in model.groups) {
            val local = groupModel.localModel
            val groupId = groupModel.groupId.toString()
            // A new group with no landscapes is not shown as a category; its landscapes, none,
            // fall through to the per-item check.
            if (local.isNew && !local.isNotified && groupModel.serverModel.landscapes.isNotEmpty()) {
                // it is a new category, we should display it
                val category = CategoryItem(groupId, AppConfig.localize(groupModel.serverModel.name))
                val items = category.items
                items.clear()
                items.addAll(createItems(groupId, groupModel.serverModel.landscapes))
                result.add(category)
                pendingUpdate.groupsToUpdate.add(groupModel)
            } else {
                // check for new items to display
                val addedItems = mutableListOf<LandscapeItem>()
                // check for new photo-landscapes
                reportNewLandscapes(groupModel) { item: LandscapeItem -> collectNewItem(pendingUpdate, addedItems, item) }
                if (addedItems.isNotEmpty()) {
                    newest.items.addAll(addedItems)
                }
            }
        }

        if (newest.items.isNotEmpty()) {
            // The gathered new landscapes go first, so firstLandscapeId has to look past this
            // category.
            result.add(0, newest)
        }
        Logger.info(TAG, "composeItemList: finished in %d ms, landscapes=%d, categories %d", System.currentTimeMillis() - t, newest.items.size, result.size)
        // An empty result leaves any earlier pending update in place rather than clearing it.
        if (!pendingUpdate.hasNoPendingUpdates) {
            this.pendingUpdate = pendingUpdate
        }
        return result
    }

    /**
     * Adds the item to [addedItems] and to the pending update, unless it is already pending.
     */
    private fun collectNewItem(pendingUpdate: PendingUpdates, addedItems: MutableList<LandscapeItem>, item: LandscapeItem) {
        // Duplicate items are dropped, relying on LandscapeItem equality, so a landscape reported
        // twice appears once.
        if (pendingUpdate.itemsToUpdate.contains(item)) return
        addedItems.add(item)
        pendingUpdate.itemsToUpdate.add(item)
    }

    /**
     * Marks the landscape infos of the given items as notified.
     */
    private fun markLandscapesNotified(items: MutableList<LandscapeItem>) {
        if (items.isEmpty()) return
        val t = System.currentTimeMillis()
        val n = items.size
        for (i in 0 until n) {
            val item = items[i]
            val info = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: continue
            info.isNotified = true
            info.apply()
        }

        Logger.info(TAG, "updateLandscapeInfos: items %d in %d ms", items.size, System.currentTimeMillis() - t)
    }

    /**
     * Marks the given groups as notified when they are still present in the showcase model, then saves the repository.
     */
    private fun markGroupsNotified(groups: MutableList<GroupModel>) {
        if (groups.isEmpty()) return
        val t = System.currentTimeMillis()
        val repo = YoModel.showcaseRepo
        val model = repo.showcaseModel
        for (group in groups) {
            val id = group.groupId
            val index = model.groups.indexOfFirst { it.groupId == id }
            // Groups that left the showcase model since composing are not marked notified.
            if (index == -1) continue
            model.groups[index].localModel.isNotified = true
        }
        Logger.info(TAG, "updateGroups: items %d in %d ms", groups.size, System.currentTimeMillis() - t)
        // Saves once after the loop rather than per group.
        repo.writeAsync()
    }

    private fun flushPendingUpdates() {
        pendingUpdate?.let {
            markLandscapesNotified(it.itemsToUpdate)
            markGroupsNotified(it.groupsToUpdate)
            pendingUpdate = null
        }
    }

    fun loadItems() {
        val repo = YoModel.showcaseRepo

        if (repo.showcaseModel.isLoaded) {
            items.value = composeItemList()
            return
        }

        repo.readShowcaseDatabase()
        // The listener is added after the read starts, so a read that finishes at once would not
        // refresh items here.
        repo.onReadShowcaseFinished.add {
            items.value = composeItemList()
        }
    }

    fun onGuideFinished(cancelled: Boolean) {
        Logger.info(TAG, "onGuideFinish: cancelled=%b", cancelled)

        MainThread.getInstance().release()

        // A cancelled guide leaves the notification pending and the items unmarked, so they show
        // again next time.
        if (cancelled) return

        GeneralSettings.setNewLandscapesNotificationPending(false)
        flushPendingUpdates()
    }

    /**
     * Returns the id of the first landscape of the first category, or of the second category
     * when the first one is the "newww" category and more categories follow.
     */
    fun firstLandscapeId(): String? {
        val items = this.items.value
        if (items == null || items.isEmpty()) return null
        val category = items[0]
        // Example: ["newww", "forest"] returns the first landscape of "forest"; ["newww"] alone
        // returns its own first. An empty category at the chosen index throws.
        if (category.id == "newww" && items.size != 1) {
            return items[1].items[0].landscapeId
        }
        return category.items[0].landscapeId
    }

    companion object {
        private const val TAG = "NewLandscapeViewModel"

        private fun createItems(groupId: String, models: List<ShowcaseLandscapeModel>): MutableList<LandscapeItem> {
            val result = mutableListOf<LandscapeItem>()
            val n = models.size
            for (i in 0 until n) {
                result.add(ShowcaseItemFactory.createItem(groupId, models[i]))
            }
            return result
        }
    }
}
