package yo.host.ui.landscape

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.landscape.transfer.ImportLandscapeController
import app.main.LandscapeOrganizerController
import catalog.LandscapeItem
import config.AppConfig
import core.LandscapeParams
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import organizer.LandscapeOrganizerViewModel
import platform.BundleMaps
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.FunctionSignal
import rs.lib.mp.event.Signal
import ui.ActivityResultEvent
import ui.UnlockEvent
import yo.app.R
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.skyeraser.activity.SkyEraserActivity

/**
 * The landscape organizer: lists the landscapes of the current category (or of all categories);
 * a tap finishes the organizer with one to preview (Select / Cancel on the main screen). Rows above them open the categories page,
 * where enabled make a landscape of a camera or gallery photo (result codes 15 and 16), and import
 * landscapes from a picked folder (a backup) or file (ImportLandscapeController); "Edit" opens the
 * selected photo landscape in the sky eraser, and an edit made there closes the organizer with the
 * landscape modified.
 */
class LandscapeOrganizerFragment : Fragment() {
    val attachSignal = Signal<Fragment?>()
    val detachSignal = FunctionSignal<Fragment?>()
    val onFragmentCreated = Signal<Fragment?>()
    /** Fired before the organizer opens an activity of its own. */
    val commandEvent = FunctionSignal<Any?>()
    /** Fired when that activity has returned. */
    val activityResultEvent = FunctionSignal<Any?>()
    private var rows: List<Pair<String, () -> Unit>> = emptyList()

    private val importController = ImportLandscapeController().also { c ->
        c.onShowToast = { Toast.makeText(requireContext(), it.text, if (it.isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
        c.onLandscapeImported = { _, _ -> model.reloadCategories(); refresh() }
        c.onLandscapeCategoryUpdated = { model.reloadCategories(); refresh() }
        c.onShowStoragePermissionWizard = { pick(Intent.ACTION_OPEN_DOCUMENT_TREE, REQUEST_STORAGE) }
        c.onProgressViewStateChanged = { view?.findViewById<ListView>(R.id.list)?.isEnabled = !it.visible }
    }

    private val model: LandscapeOrganizerViewModel
        get() = ViewModelProvider(this, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)

    /** The chooser's list: shown as a dialog while visible; a pick selects its row. */
    private val categoryListListener = EventListener<UnlockEvent> { event ->
        if (!event.visible) return@EventListener
        val chooser = model.categoryController
        android.app.AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(event.items.map { it.id }.toTypedArray(), event.selectedIndex) { dialog, which ->
                dialog.dismiss()
                chooser.select(which)
            }
            .show()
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
        view.findViewById<ListView>(R.id.list).setOnItemClickListener { _, _, position, _ -> rows[position].second() }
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
    }

    private fun refresh() {
        val m = model
        val category = m.currentCategory
        val items = category?.items ?: m.landscapeSets.flatMap { it.items }.ifEmpty {
            m.selectedLandscapeId?.let { listOf(LandscapeItem(it)) } ?: emptyList()
        }
        val r = ArrayList<Pair<String, () -> Unit>>()
        r.add(AppConfig.localize(category?.title ?: "Categories") to { showCategories() })
        val chooser = m.categoryController.settingsSignal.value
        if (chooser?.enabled == true) {
            r.add(AppConfig.localize("Landscape for") + ": " + chooser.value to { m.categoryController.startNewSelection() })
        }
        if (m.params?.openCameraEnabled != false) {
            r.add(AppConfig.localize("Camera") to { finishWithCode(15) })
            r.add(AppConfig.localize("Gallery") to { finishWithCode(16) })
        }
        val selected = m.selectedLandscapeId
        if (selected != null && !NativeLandscapeIds.isNative(selected)) {
            r.add(AppConfig.localize("Edit") to {
                commandEvent.dispatch(null)
                open(this, Uri.parse(selected), REQUEST_EDIT, Bundle())
            })
        }
        r.add(AppConfig.localize("Import") + " - " + AppConfig.localize("Folder") to { pick(Intent.ACTION_OPEN_DOCUMENT_TREE, REQUEST_IMPORT_FOLDER) })
        r.add(AppConfig.localize("Import") + " - " + AppConfig.localize("File") to { pick(Intent.ACTION_OPEN_DOCUMENT, REQUEST_IMPORT_FILE) })
        items.forEach { r.add((it.name ?: it.landscapeId) to { m.onLandscapeSelected(it) }) }
        rows = r
        val list = view?.findViewById<ListView>(R.id.list) ?: return
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, r.map { it.first })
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
