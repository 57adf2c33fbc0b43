package yo.host.ui.landscape

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.dialog.SingleChoiceDialog
import app.landscape.organizer.LandscapeCardItem
import app.landscape.transfer.ImportLandscapeController
import app.main.LandscapeOrganizerController
import catalog.CategoryItem
import catalog.LandscapeItem
import config.AppConfig
import image.LandscapeThumbnailLoader
import landscape.organizer.LandscapeItemView
import m9.CategoryCallback
import core.LandscapeParams
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import organizer.LandscapeOrganizerViewModel
import platform.BundleMaps
import reply.CommentsDialog
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.FunctionSignal
import rs.lib.mp.event.Signal
import ui.ActivityResultEvent
import ui.UnlockEvent
import yo.app.R
import yo.host.ui.landscape.view.CategoryActionsView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.skyeraser.activity.SkyEraserActivity

/**
 * The landscape organizer: lists the landscapes of the current category (or of all categories) as
 * cards (LandscapeItemView), each category with its actions (CategoryActionsView: restore from a
 * picked folder (a backup), add a file (ImportLandscapeController) or, to "My landscapes", a gallery photo);
 * a tap finishes the organizer with one to preview (Select / Cancel on the main screen); a shared
 * landscape's link opens it with that landscape listed and selected, and its comments when the link
 * names one to reply to. Rows above them open the categories page,
 * where enabled make a landscape of a camera or gallery photo (result codes 15 and 16); a category's
 * "Edit" opens its selected photo landscape in the sky eraser, and an edit made there closes the
 * organizer with the landscape modified.
 */
class LandscapeOrganizerFragment : Fragment() {
    val attachSignal = Signal<Fragment?>()
    val detachSignal = FunctionSignal<Fragment?>()
    val onFragmentCreated = Signal<Fragment?>()
    /** Fired before the organizer opens an activity of its own. */
    val commandEvent = FunctionSignal<Any?>()
    /** Fired when that activity has returned. */
    val activityResultEvent = FunctionSignal<Any?>()
    private var rows: List<Row> = emptyList()
    /** The comments of a shared landscape whose link named a comment to reply to. */
    private var comments: CommentsDialog? = null

    /** A row of the list: a text row, a category's actions or a landscape's card; the adapter's item is its text. */
    private class Row(val text: String, val category: CategoryItem? = null, val landscape: LandscapeItem? = null, val action: () -> Unit)

    private val importController = ImportLandscapeController().also { c ->
        c.onShowToast = { Toast.makeText(requireContext(), it.text, if (it.isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
        c.onLandscapeImported = { _, _ -> model.reloadCategories(); refresh() }
        c.onLandscapeCategoryUpdated = { model.reloadCategories(); refresh() }
        c.onShowStoragePermissionWizard = { pick(Intent.ACTION_OPEN_DOCUMENT_TREE, REQUEST_STORAGE) }
        c.onProgressViewStateChanged = { view?.findViewById<ListView>(R.id.list)?.isEnabled = !it.visible }
    }

    private val model: LandscapeOrganizerViewModel
        get() = ViewModelProvider(this, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)

    /** The chooser's list: shown as a SingleChoiceDialog while visible; OK selects the row picked. */
    private val categoryListListener = EventListener<UnlockEvent> { event ->
        if (!event.visible) return@EventListener
        val chooser = model.categoryController
        val choiceDialog = SingleChoiceDialog()
        choiceDialog.title = AppConfig.localize("Landscape for")
        choiceDialog.choices = event.items.map { it.id }.toTypedArray()
        choiceDialog.selectedIndex = event.selectedIndex
        choiceDialog.showOkButton = true
        var picked = event.selectedIndex
        choiceDialog.itemClickHandler.addListener(EventListener<Int> { picked = it!! })
        val dialog = choiceDialog.createDialog(requireActivity())
        choiceDialog.okClickHandler.addListener(EventListener<Unit> {
            dialog.dismiss()
            chooser.select(picked)
        })
        dialog.show()
    }
    private val categorySettingsListener = EventListener<Any?> { refresh() }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachSignal.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (model.params == null) {
            model.init(LandscapeOrganizerController.createParams(LandscapeParams(BundleMaps.toMap(arguments ?: Bundle.EMPTY))))
        }
        onFragmentCreated.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_organizer_fragment, container, false)
        view.findViewById<ListView>(R.id.list).setOnItemClickListener { _, _, position, _ -> rows[position].action() }
        model.categoryController.listSignal.add(categoryListListener)
        model.categoryController.settingsSignal.add(categorySettingsListener)
        return view
    }

    override fun onDestroyView() {
        model.categoryController.listSignal.remove(categoryListListener)
        model.categoryController.settingsSignal.remove(categorySettingsListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        refresh()
        val reply = model.params?.replyParams
        if (reply?.parentId != null && comments == null) comments = CommentsDialog(this, reply).also { it.show() }
    }

    /** Shown again, the organizer lists what its model now holds (a landscape made since it was hidden). */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    private fun refresh() {
        val m = model
        val category = m.currentCategory
        val categories = category?.let { listOf(it) } ?: m.landscapeSets
        val r = ArrayList<Row>()
        r.add(Row(AppConfig.localize(category?.title ?: "Categories")) { showCategories() })
        val chooser = m.categoryController.settingsSignal.value
        if (chooser?.enabled == true) {
            r.add(Row(AppConfig.localize("Landscape for") + ": " + chooser.value) { m.categoryController.startNewSelection() })
        }
        if (m.params?.openCameraEnabled != false) {
            r.add(Row(AppConfig.localize("Camera")) { finishWithCode(15) })
            r.add(Row(AppConfig.localize("Gallery")) { finishWithCode(16) })
        }
        val selected = m.selectedLandscapeId
        categories.forEach { c ->
            if (c.canAdd || c.canFind) r.add(Row(AppConfig.localize(c.title), category = c) {})
            c.items.forEach { r.add(Row(it.name ?: it.landscapeId, landscape = it) { m.onLandscapeSelected(it) }) }
        }
        if (categories.isEmpty()) selected?.let { id -> r.add(Row(id, landscape = LandscapeItem(id)) { m.onLandscapeSelected(LandscapeItem(id)) }) }
        rows = r
        val list = view?.findViewById<ListView>(R.id.list) ?: return
        list.adapter = RowAdapter(r)
        // the landscape the organizer was opened to show, scrolled to and selected
        val scrollTo = m.params?.scrollToLandscape ?: return
        val position = r.indexOfFirst { it.landscape?.landscapeId == scrollTo }
        if (position != -1) list.setSelection(position)
    }

    /** The list's rows: text rows, each category's CategoryActionsView and each landscape's LandscapeItemView card. */
    private inner class RowAdapter(private val items: List<Row>) : BaseAdapter() {
        private val thumbnailLoader = LandscapeThumbnailLoader(requireContext())

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position].text

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getViewTypeCount(): Int = 3

        override fun getItemViewType(position: Int): Int = when {
            items[position].category != null -> 1
            items[position].landscape != null -> 2
            else -> 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = items[position]
            val category = row.category
            val landscape = row.landscape
            if (category != null) {
                val actions = CategoryActionsView(parent.context)
                actions.bind(position, category, object : CategoryCallback {
                    override fun onFind() = pick(Intent.ACTION_OPEN_DOCUMENT_TREE, REQUEST_IMPORT_FOLDER)

                    override fun onAdd() = if (category.id == "author") finishWithCode(16) else pick(Intent.ACTION_OPEN_DOCUMENT, REQUEST_IMPORT_FILE)
                })
                // Edit opens the category's selected photo landscape in the sky eraser
                val selected = model.selectedLandscapeId?.takeIf { id -> !NativeLandscapeIds.isNative(id) && category.items.any { it.landscapeId == id } }
                actions.edit.visibility = if (selected != null) View.VISIBLE else View.GONE
                actions.edit.text = AppConfig.localize("Edit")
                actions.edit.setOnClickListener {
                    commandEvent.dispatch(null)
                    open(this@LandscapeOrganizerFragment, Uri.parse(selected), REQUEST_EDIT, Bundle())
                }
                return actions
            }
            if (landscape != null) {
                val card = LandscapeItemView(parent.context)
                val info = LandscapeInfoCollection.getOrNull(landscape.landscapeId)
                val cardLandscape = LandscapeCardItem.Landscape(landscape.landscapeId)
                // a landscape with no name: its card shows no title
                cardLandscape.title = landscape.name
                cardLandscape.isSelected = landscape.landscapeId == model.selectedLandscapeId
                cardLandscape.isTrial = info != null && info.trialDaysCounter > 0 && !YoModel.licenseManager.isUnlimited
                card.bindItem(LandscapeCardItem(cardLandscape))
                card.isActivated = cardLandscape.isSelected
                // a row of the list, which keeps the remote's focus: OK on the selected row picks it
                card.isFocusable = false
                thumbnailLoader.loadThumbnail(position, landscape, card.image)
                return card
            }
            val text = (convertView as? TextView) ?: LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
            text.text = row.text
            return text
        }
    }

    private fun finishWithCode(code: Int) {
        model.finish(LandscapeOrganizerResult().also {
            it.resultCode = code
            it.isGalleryAndCameraButtonsDiscovery = model.params?.galleryAndCameraButtonsDiscovery == true
        })
    }

    private fun showCategories() {
        val params = LandscapeParams()
        val sets = model.landscapeSets.map {
            JsonObject(mapOf("id" to JsonPrimitive(it.id), "title" to JsonPrimitive(it.title)))
        }
        params.putString("categoryItem", JsonArray(sets).toString())
        model.moreClickedEvent.dispatch(params)
    }

    /** Back leaves an open category first; false when there is nothing to go back from. */
    fun onBackPressed(): Boolean {
        val category = model.currentCategory ?: return false
        model.onBackPressed(category)
        refresh()
        return true
    }

    private fun pick(action: String, requestCode: Int) {
        val intent = Intent(action)
        if (action == Intent.ACTION_OPEN_DOCUMENT) intent.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        commandEvent.dispatch(null)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (comments?.handleActivityResult(requestCode, resultCode, data) == true) return
        activityResultEvent.dispatch(data)
        val uri = data?.dataString
        if (resultCode != android.app.Activity.RESULT_OK || uri == null) return
        when (requestCode) {
            REQUEST_EDIT -> if (data.getBooleanExtra("param_landscape_updated", false)) {
                model.finish(LandscapeOrganizerResult().also {
                    it.selectedLandscapeId = uri
                    it.isLandscapeModified = true
                })
            }
            REQUEST_IMPORT_FILE -> importController.importLandscape(uri)
            REQUEST_IMPORT_FOLDER -> importController.onActivityResult(ActivityResultEvent(requestCode, 10, uri))
            REQUEST_STORAGE -> {
                YoStorage.landscapeStorage.initializeWithUri(uri)
                importController.onActivityResult(ActivityResultEvent(requestCode, 10, uri))
            }
        }
    }

    override fun onDestroy() {
        importController.cancelImport()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        detachSignal.dispatch(this)
    }

    companion object {
        /** The import's requests, as ImportLandscapeController.onActivityResult numbers them (1: the storage folder asked before a file's import, 2: a folder to import). */
        private const val REQUEST_STORAGE = 1
        private const val REQUEST_IMPORT_FOLDER = 2
        private const val REQUEST_IMPORT_FILE = 3
        /** A photo landscape edited in the sky eraser: the organizer closes with it modified. */
        private const val REQUEST_EDIT = 22

        /** Opens the landscape [uri] in the sky eraser for editing; the result comes back to [fragment]. */
        @JvmStatic
        fun open(fragment: Fragment, uri: Uri, requestCode: Int, args: Bundle) {
            val intent = Intent(fragment.requireActivity(), SkyEraserActivity::class.java)
            intent.data = uri
            intent.putExtras(args)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
