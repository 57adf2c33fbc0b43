/*
 * Shows a debug dialog for the main fragment that lists DebugViewModel's items and runs the one
 * picked. The dialog is built on first show and reused. Its list hides the legacy landscape
 * organizer unless the fragment's parent is a TvFragment. DebugMenuItemClickListener maps each
 * item id to an action, and most actions dismiss the dialog. Server items open a text dialog whose
 * value is saved to DebugOptions. Other items clear caches, post test notifications, reset license
 * flags or log diagnostics, some of them posted through the host's thread controller.
 */
package app.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import app.debug.HostFragmentBase
import app.resources.MenuIds
import app.resources.ViewIds
import device.DeviceProfile
import core.Logger as AppLog
import core.MainThread
import core.DebugFlags
import device.DeviceInfo
import config.AppConfig
import core.Logger
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.file.FileUtils
import yo.app.R
import yo.host.HostApp
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.YoServer
import yo.tv.TvFragment
import yo.ui.DebugViewModel
import yo.ui.SimpleMenuAdapter
import ui.SimpleMenuItem
import java.io.File

class DebugMenuController(private val host: OverflowMenuController) {
    /**
     * Assigned in the init block at the end of the class from a ViewModelProvider scoped to
     * host.fragment.
     */
    private val debugViewModel: DebugViewModel
    /**
     * Re-read from host.fragment.win on every access rather than cached.
     */
    val hostComponent: HostFragmentBase
        get() = host.fragment.win
    private val activity: Activity
        get() = hostComponent.activity
    /**
     * Null until the first show(); later calls reuse the same dialog, items included.
     */
    private var dialog: AlertDialog? = null

    fun show() {
        // Copied into a local so that the nullable property smart-casts after the null check.
        var dialog = dialog
        if (dialog == null) {
            dialog = createDialog()
            this.dialog = dialog
        }
        dialog.show()
    }

    /** The overflow menu's "debug" item. */
    fun showMenu() = show()

    /**
     * Deletes three directories: the landscape server cache, then "appdata" under the app's files
     * dir, then "appdata" under the DebugFlags storage dir. Only the first deletion's result is
     * logged, and the toast shows whatever the outcome.
     */
    private fun clearLandscapeCache() {
        val context = MainThread.getInstance().getContext()
        val landscapeCachePath = LandscapeServer.getCachePath()
        val dir = File(landscapeCachePath)
        val ok = FileUtils.deleteDirectory(dir)
        AppLog.info("cleanLandscapeCache(), after deleteDirectory(), dir=$dir, result=$ok")
        FileUtils.deleteDirectory(File(context.filesDir, "appdata"))
        FileUtils.deleteDirectory(File(DebugFlags.getStorageDir(context), "appdata"))
        Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    private fun createDialog(): AlertDialog {
        val context = host.fragment.requireContext()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val root = inflater.inflate(MenuIds.debugDialog, null)
        // Items are loaded before getItems is read below, and only once because the dialog is
        // cached.
        debugViewModel.loadItems()
        val builder = AlertDialog.Builder(context)
        builder.setView(root)
        val dialog = builder.create()
        val fragment = host.fragment
        val list = root.findViewById<ListView>(R.id.list)
        // The legacy organizer item is kept only when the parent is a TvFragment, which the click
        // handler's cast relies on.
        list.adapter = SimpleMenuAdapter(context, MenuIds.menuItem, ViewIds.viewRes, debugViewModel.getItems().filter { it.id != "oldLandscapeOrganizer" || fragment.parentFragment is TvFragment }.toTypedArray())
        // The listener gets the dialog so that each action can dismiss it.
        list.onItemClickListener = DebugMenuItemClickListener(list, this, dialog = dialog, fragment = fragment)
        return dialog
    }

    private class DebugMenuItemClickListener(private val listView: ListView, private val controller: DebugMenuController, private val dialog: AlertDialog, private val fragment: MainFragment) :
        AdapterView.OnItemClickListener {
        /**
         * Ids are tested by separate ifs and then a when, so an id matching none of them does
         * nothing. For timeSwipeTutorial, the dismiss runs inside the posted block, after the
         * tutorial is shown.
         */
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            val item = listView.adapter.getItem(position)
            val id = (item as SimpleMenuItem).id
            // DebugViewModel here is the type's companion, not the controller's debugViewModel
            // instance; it supplies the ids for the server and root-domain items.
            val vm = DebugViewModel
            if (id == vm.getYoServerId()) {
                controller.showServerUrlDialog(vm.getYoServerId(), "yoserver URL")
                dialog.dismiss()
            }
            if (id == vm.getMapServerId()) {
                controller.showServerUrlDialog(vm.getMapServerId(), "Map server URL")
                dialog.dismiss()
            }
            if (id == vm.getRootDomainId()) {
                RootDomainPicker.show(controller.host.activity)
                dialog.dismiss()
            }
            if (id == "timeSwipeTutorial") {
                controller.hostComponent.getThreadController().post {
                    controller.hostComponent.getTutorialController().showTimeSwipeTutorial()
                    dialog.dismiss()
                }
            }
            when (id) {
                "newLandscapesGuide" -> {
                    dialog.dismiss()
                    if (fragment is MainFragment) {
                        fragment.getDebugController().showNewLandscapesGuide()
                    }
                }
                "cleanLandscapeCache" -> {
                    controller.clearLandscapeCache()
                    dialog.dismiss()
                }
                "oldLandscapeOrganizer" -> {
                    (fragment.parentFragment as TvFragment).openLandscapeOrganizerLegacy(null)
                }
                "rainNotification" -> {
                    HostApp.getInstance().getRainNotificationController().showTestNotification()
                    dialog.dismiss()
                }
                "gc" -> {
                    // gc and the dump items leave the dialog open so that several can be run in a
                    // row.
                    Runtime.getRuntime().gc()
                }
                "temperatureLeapNotification" -> {
                    HostApp.getInstance().getTemperatureLeapController().showTestNotification()
                    dialog.dismiss()
                }
                "test2" -> {
                    fragment.getDebugController().runTest2()
                    dialog.dismiss()
                }
                "dumpMemory" -> {
                    dumpMemory()
                }
                "checkShowcaseUpdates" -> {
                    // Schedules the showcase version check worker with 1000L as its delay
                    // argument.
                    CheckShowcaseVersionWorker.schedule(1000L, HostApp.getInstance().getContext())
                    dialog.dismiss()
                }
                "discardUnlimited" -> {
                    controller.discardUnlimitedSubscription()
                    dialog.dismiss()
                }
                "dumpDeviceInfo" -> Logger.info(DeviceInfo.describe())
                "dumpSpriteTree" -> {
                    dumpSpriteTree()
                }
                "dumpOptions" -> {
                    dumpOptions()
                }
            }
        }

        /**
         * Requests a collection before the memory description is logged.
         */
        private fun dumpMemory() {
            System.gc()
            AppLog.info(DeviceProfile.describeMemory())
        }

        private fun dumpOptions() {
            // Posted to the host's thread controller, so the options are read on that thread.
            controller.hostComponent.getThreadController().post {
                AppLog.info(YoModel.options.toString())
            }
        }

        private fun dumpSpriteTree() {
            controller.hostComponent.getThreadController().post {
                // Throws if the renderer has no stage yet.
                val spriteTree = DisplayUtil.describe(checkNotNull(controller.hostComponent.getRenderer().getStage()))
                AppLog.info(spriteTree)
            }
        }
    }

    /**
     * Clears the unlimited subscription and the people unlock only where they are set, then
     * discards a running trial.
     */
    private fun discardUnlimitedSubscription() {
        val licenseManager = YoModel.licenseManager
        // Throws if the license manager has no billing model.
        val billingModel = checkNotNull(licenseManager.billingModel)
        if (billingModel.isUnlimitedSubscribed) {
            billingModel.isUnlimitedSubscribed = false
        }
        if (billingModel.isUnlockedForPeople) {
            billingModel.isUnlockedForPeople = false
        }
        if (licenseManager.isTrial()) {
            licenseManager.discardTrial()
        }
    }

    private fun showServerUrlDialog(id: String, title: String?) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        var serverName: String? = null
        val vm = DebugViewModel
        if (id == vm.getYoServerId()) {
            serverName = DebugOptions.yoServerName
            if (serverName == null) {
                serverName = YoServer.getServerName()
            }
        } else if (id == vm.getMapServerId()) {
            serverName = DebugOptions.mapServerName
            if (serverName == null) {
                serverName = YoModel.remoteConfig.getForecaRadarBaseUrl()
                var i = serverName.indexOf("://")
                if (i != -1) {
                    serverName = serverName.substring(i + 3)
                }
                i = serverName.indexOf("." + YoModel.getRootDomain())
                if (i != -1) {
                    serverName = serverName.substring(0, i)
                }
            }
        } else {
            // Only the two server ids are accepted.
            throw IllegalStateException("Unexpected id=$id")
        }
        input.setText(serverName)
        builder.setView(input)
        // OK saves the text as typed; saveServerUrl turns an empty field into null.
        builder.setPositiveButton("OK") { dialog, which ->
            saveServerUrl(id, input.text.toString())
        }
        builder.setNegativeButton(AppConfig.translate("Cancel")) { dialog, which -> dialog.cancel() }
        val dialog = builder.create()
        val window = checkNotNull(dialog.window)
        // Asks for the keyboard when the dialog window appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // Set before requestFocus so that the focus gain below runs it. The show and hide calls
        // are posted so they run after the focus change completes.
        input.onFocusChangeListener = View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
            view.post {
                val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (hasFocus) {
                    inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        input.requestFocus()
    }

    /**
     * An empty value clears the override. For yoserver the server name then falls back to
     * "android1". The map server value is only stored in DebugOptions and is not applied to
     * anything here.
     */
    private fun saveServerUrl(id: String, value: String?) {
        var value = value
        if ("" == value) {
            value = null
        }
        val vm = DebugViewModel
        if (id == vm.getYoServerId()) {
            DebugOptions.yoServerName = value
            YoServer.setServerName(if (value == null) "android1" else value)
        } else if (id == vm.getMapServerId()) {
            DebugOptions.mapServerName = value
        }
    }

    init {
        // The provider is scoped to host.fragment, so the same DebugViewModel is returned while
        // that fragment lives.
        val model = androidx.lifecycle.ViewModelProvider(host.fragment)
        debugViewModel = model.get(DebugViewModel::class.java)
    }
}
