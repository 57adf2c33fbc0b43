package organizer

import androidx.lifecycle.ViewModel
import catalog.CategoryItem
import catalog.LandscapeItem
import core.LandscapeParams
import ea.LandscapeBrowseArgs
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import rs.lib.mp.event.FunctionSignal
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * State of the landscape organizer screen that outlives its configuration changes; [isDebug]
 * shows the organizer's debug entries.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    var isDebug = false
    var params: LandscapeBrowseArgs? = null
        private set
    var landscapeSets: List<CategoryItem> = emptyList()
        private set
    var currentCategory: CategoryItem? = null
        private set
    var selectedLandscapeId: String? = null
        private set
    /** Carries the categories page's arguments when the user asks for more of a category. */
    val moreClickedEvent = FunctionSignal<LandscapeParams?>()
    private var onFinish: ((LandscapeOrganizerResult) -> Unit)? = null
    private var onRemove: (() -> Unit)? = null

    fun init(p: LandscapeBrowseArgs) {
        params = p
        selectedLandscapeId = p.selectedLandscapeId
        // the landscapes built into the app, until the categories page sets others
        if (landscapeSets.isEmpty()) landscapeSets = listOf(nativeLandscapes())
    }

    private fun nativeLandscapes() = CategoryItem("native", "Landscapes").also { category ->
        NativeLandscapeIds.IDS.forEach { id ->
            category.items.add(LandscapeItem(id).also {
                it.name = LandscapeInfoCollection.getOrNull(id)?.takeIf { info -> info.hasManifest }?.manifest?.name
                it.categoryId = category.id
            })
        }
    }

    fun update(p: LandscapeBrowseArgs) = init(p)

    /** A different mode or location can't be served by this model. */
    fun isRecreateRequired(p: LandscapeBrowseArgs): Boolean {
        val cur = params ?: return false
        return cur.landscapeSelectionMode != p.landscapeSelectionMode || cur.locationId != p.locationId
    }

    fun setOnFinishListener(l: (LandscapeOrganizerResult) -> Unit) {
        onFinish = l
    }

    fun setOnRemoveListener(l: () -> Unit) {
        onRemove = l
    }

    fun setOnResult(l: (LandscapeOrganizerResult) -> Unit) = setOnFinishListener(l)

    fun setLandscapeSets(sets: List<CategoryItem>?) {
        landscapeSets = sets ?: emptyList()
    }

    fun switchToCategory(category: CategoryItem) {
        currentCategory = category
    }

    fun setSelectedCategory(item: LandscapeItem) {
        selectedLandscapeId = item.landscapeId
    }

    fun onBackPressed(category: CategoryItem) {
        if (currentCategory == category) currentCategory = null
    }

    fun onLandscapeSelected(item: LandscapeItem) {
        selectedLandscapeId = item.landscapeId
        finish(LandscapeOrganizerResult().also {
            it.resultCode = 10
            it.selectedLandscapeId = item.landscapeId
        })
    }

    fun finish(result: LandscapeOrganizerResult) {
        onFinish?.invoke(result)
    }

    fun remove() {
        onRemove?.invoke()
    }

    override fun onCleared() {
        onFinish = null
        onRemove = null
        moreClickedEvent.removeAll()
    }
}
