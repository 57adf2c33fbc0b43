package organizer

import android.net.Uri
import androidx.lifecycle.ViewModel
import app.main.LandscapeCardController
import app.landscape.transfer.LandscapeCategoryController
import catalog.CategoryItem
import catalog.LandscapeItem
import core.LandscapeParams
import ea.LandscapeBrowseArgs
import java.io.File
import restore.LandscapeTasks
import storage.LandscapeFileFactory
import storage.SafDirectories
import thumbnail.NativeThumbnailResolver
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.saf.LandscapeStorage.StorageDirType
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.location.LocationInfoCollection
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
    /** The landscape the organizer was opened to show (a shared landscape's link) when no category lists it. */
    private var scrolledLandscape: LandscapeItem? = null
    /** Carries the categories page's arguments when the user asks for more of a category. */
    val moreClickedEvent = FunctionSignal<LandscapeParams?>()
    private var onFinish: ((LandscapeOrganizerResult) -> Unit)? = null
    private var onRemove: (() -> Unit)? = null
    /** Where a landscape picked for the geo location home goes: this location, or everywhere I go. */
    val categoryController = LandscapeCategoryController()

    fun init(p: LandscapeBrowseArgs) {
        params = p
        selectedLandscapeId = p.selectedLandscapeId
        categoryController.enabled = p.useGeoLocation
        categoryController.locationName = LocationInfoCollection.getOrNull(YoModel.locationManager.resolveHomeId())?.name ?: ""
        categoryController.refresh()
        // the landscapes built into the app, the user's own and the imported ones
        reloadCategories()
        // the landscape to show is listed and selected
        val scrollTo = p.scrollToLandscape ?: return
        selectedLandscapeId = scrollTo
        if (landscapeSets.none { c -> c.items.any { it.landscapeId == scrollTo } }) {
            scrolledLandscape = LandscapeCardController.createLandscapeItem(scrollTo)
            reloadCategories()
        }
    }

    /** Lists the categories again, with the landscape folders now on the device. */
    fun reloadCategories() {
        val scrolled = scrolledLandscape?.let { item -> CategoryItem(checkNotNull(item.categoryId), "Landscape").also { it.items.add(item) } }
        landscapeSets = listOfNotNull(scrolled, nativeLandscapes(), folderLandscapes("author", "My landscapes", File(Disk.getStorageDirPath(6)), StorageDirType.MY).also { it.canAdd = true },
            folderLandscapes("recent", "Imported", LandscapeTasks.importedDir(), StorageDirType.IMPORTED).also { it.canAdd = true; it.canFind = true })
            .filter { it.items.isNotEmpty() || it.canAdd || it.canFind }
        currentCategory = currentCategory?.let { c -> landscapeSets.firstOrNull { it.id == c.id } }
    }

    private fun folderLandscapes(id: String, title: String, dir: File, safDir: StorageDirType) = CategoryItem(id, title).also { category ->
        val files = dir.listFiles()?.filter { it.isDirectory && File(it, "landscape.ywlj").isFile }?.sortedBy { it.name }
            ?.map { "file://" + it.path to Uri.fromFile(File(it, LandscapeFileFactory.PHOTO_FILE_NAME)).toString() }.orEmpty()
        // those in the storage folder the user picked, each id its folder's document URL
        val documents = YoStorage.landscapeStorage.takeIf { it.isInitialized() }?.findOrCreateDir(safDir)?.listFiles()?.filter { it.isDirectory && SafDirectories.findFileByName(it, "landscape.ywlj") != null }
            ?.sortedBy { it.name }?.map { it.uri.toString() to SafDirectories.findFileByName(it, LandscapeFileFactory.PHOTO_FILE_NAME)?.uri?.toString() }.orEmpty()
        (files + documents).forEach { (landscapeId, thumbnail) ->
            category.items.add(LandscapeItem(landscapeId).also {
                it.name = LandscapeInfoCollection.getOrNull(landscapeId)?.takeIf { info -> info.hasManifest }?.manifest?.name
                it.categoryId = category.id
                it.thumbnailUrl = thumbnail
            })
        }
    }

    private fun nativeLandscapes() = CategoryItem("native", "Landscapes").also { category ->
        NativeLandscapeIds.IDS.forEach { id ->
            category.items.add(LandscapeItem(id).also {
                it.name = LandscapeInfoCollection.getOrNull(id)?.takeIf { info -> info.hasManifest }?.manifest?.name
                it.categoryId = category.id
                it.thumbnailUrl = NativeThumbnailResolver.resolve(id)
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

    /** The categories page's list: a category known here keeps its landscapes. */
    fun setLandscapeSets(sets: List<CategoryItem>?) {
        landscapeSets = sets?.map { set -> landscapeSets.firstOrNull { it.id == set.id } ?: set } ?: emptyList()
    }

    fun switchToCategory(category: CategoryItem) {
        currentCategory = landscapeSets.firstOrNull { it.id == category.id } ?: category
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
            it.selectToGeoLocation = categoryController.enabled && categoryController.selectedIndex == 1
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
        categoryController.release()
    }
}
