/*
 * Builds and shows the main screen's overflow popup, whose list rows come from
 * OverflowMenuViewModel and whose header icons and list rows lead to fragment, window-controller
 * and analytics actions. open() first copies current window state into the view model, then
 * inflates the layout, sizes the list to its widest row and shows the popup at the top corner. The
 * popupWindow field is the shared state: it is set only after a successful show and cleared by
 * dismissPopup, and open refuses to build a second popup while it is set. A configuration listener
 * added in init closes the popup when the orientation changes, and release() removes that listener
 * again.
 */
package app.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast

import app.menu.OverflowMenuItem
import app.main.MenuAdapter as OverflowMenuAdapter
import app.main.DebugMenuController as DebugActions
import app.main.SurpriseMenuController as SurpriseController
import overflow.OverflowMenuViewModel

import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

import analytics.Analytics
import crash.CrashReporter

import time.TimeUtils
import core.Clock
import core.Logger
import config.AppConfig
import device.DeviceProfile
import purchase.PurchaseNavigator
import ui.PopupUtils
import hint.HintController

import app.main.ConfigurationChangeEvent
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.GeneralOptions

class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener {
    /**
     * Non-null only while a popup is showing; dismissPopup resets it to null.
     */
    private var popupWindow: PopupWindow? = null
    val viewModel: OverflowMenuViewModel
    /**
     * Starts at 0, so the first event reporting portrait (1) or landscape (2) counts as a change
     * and closes any open popup.
     */
    private var lastOrientation = 0
    private val debugActions = DebugActions(this)
    private val surpriseHandler = SurpriseController(this)
    private val orientationListener: EventListener<ConfigurationChangeEvent> =
        object : EventListener<ConfigurationChangeEvent> {
            override fun onEvent(value: ConfigurationChangeEvent?) {
                val event = value as ConfigurationChangeEvent
                // Configuration changes that keep the same orientation leave the popup open.
                if (lastOrientation != event.configuration.orientation) {
                    lastOrientation = event.configuration.orientation
                    if (popupWindow != null) {
                        dismissPopup()
                    }
                }
            }
        }
    /**
     * Routes list-row taps through onItemClick, where the position indexes the same item list that
     * open passes to the adapter.
     */
    private val itemClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            onItemClick(parent, view, position, id)
        }
    private var captureController: ThreadController? = null

    init {
        // requireActivity throws if the fragment is not attached, so the controller must be built
        // while attached.
        val activity = fragment.requireActivity()
        // The listener is added only for MainActivity, and release() removes it under the same
        // check.
        if (activity is MainActivity) {
            activity.onConfigurationChange.add(orientationListener)
        }
        // The view model is scoped to the fragment, so it is shared with any other lookup made
        // through the same fragment.
        viewModel = androidx.lifecycle.ViewModelProvider(fragment).get(OverflowMenuViewModel::class.java) as OverflowMenuViewModel
    }

    /**
     * Resolves the main location to a city id and compares it with three fixed ids; any other id,
     * or a null one, yields null, which openChat reports instead of opening.
     */
    private val chatUrl: String?
        get() {
            val locationId: String? = fragment.win.locationController().location().mainResolvedId
            val cityId: String? = LocationId.stripGnOrNull(YoModel.locationManager.resolveCityIdOrNull(
                locationId))
            return if (cityId == "498817") {
                "https://chat.example/join/group-1"
            } else if (cityId == "524901") {
                "https://chat.example/join/group-2"
            } else if (cityId == "703448") {
                "https://chat.example/join/group-3"
            } else null
        }

    /**
     * Each menu id is tested in its own if, and an item has a single id, so at most one block
     * runs; ids with no block only close the popup.
     */
    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = viewModel.menuItems()[position] as OverflowMenuItem
        // Rows of type 1 return before dismissPopup, so tapping them leaves the popup open.
        if (item.type == 1) return
        val menuId = item.id
        val win = fragment.win
        if ("weather" == menuId) {
            fragment.openWeatherSettings2()
        }
        if ("location_search" == menuId) {
            fragment.openLocationSearchWithDefault()
        }
        if ("help" == menuId) {
            fragment.openHelp2()
        }
        if ("landscape" == menuId) {
            val props =
                HashMap<String, String>()
            props["name"] = "menu_open_landscape"
            Analytics.logEvent("action", props)
            Analytics.logEvent("landscape_menu_action", null)
            fragment.win.openLandscape()
        }
        if ("wallpaper" == menuId) {
            val props =
                HashMap<String, String>()
            props["name"] = "menu_open_wallpaper"
            Analytics.logEvent("action", props)
            fragment.openLiveWallpaper()
        }
        if ("widget" == menuId) {
            fragment.showWidgetPicker()
        }
        if ("chat" == menuId) {
            openChat()
        }
        if ("share" == menuId) {
            share()
        }
        if ("update_weather" == menuId) {
            updateWeather()
        }
        if ("rate" == menuId) {
            val props =
                HashMap<String, String>()
            props["name"] = "menu_rate"
            Analytics.logEvent("action", props)
            // The click time is stored before either rating path is chosen.
            GeneralOptions.rateClickedGmt = TimeUtils.gmtNow()
            // The remote flag picks the path: false goes to in-app review or the store, true shows
            // the fragment's five-star dialog.
            val isFiveStarTrick = YoModel.remoteConfig.getBoolean("five_star_trick")
            if (!isFiveStarTrick) {
                fragment.requestInAppReviewOrStore()
            } else {
                fragment.fiveStarDialogController.show()
            }
        }
        if ("report_weather" == menuId) {
            fragment.openReportWeatherDialog()
        }
        if ("radar" == menuId) {
            Analytics.logEvent("radar_menu_action", null)
            fragment.win.radarController().open()
        }
        if ("store_shots" == menuId) {
            win.storeShotsController().capture()
        }
        if ("video_capture" == menuId) {
            captureController?.post {
                win.videoCaptureController().start()
            }
        }
        if ("buy_unlimited" == menuId) {
            // In sale mode the sale screen opens; otherwise the row label is logged, with an empty
            // string when it is null.
            if (YoModel.licenseManager.isSaleMode) {
                PurchaseNavigator.openSale(fragment.requireActivity(), false)
            } else {
                val props =
                    HashMap<String, String>()
                props["label"] = item.label() ?: ""
                Analytics.logEvent("menu_buy_unlimited_click", props)
                PurchaseNavigator.openPurchase(fragment.requireActivity(), 0, 22)
            }
        }
        if ("notification" == menuId) {
            val data = YoModel.remoteConfig.getString("overflow_notification_url")
            // A null config value skips this item; if no app can handle the view intent, a
            // translated error toast is shown.
            if (data != null) {
                val intent =
                    Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(data)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, AppConfig.translate("Error"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        if ("settings" == menuId) {
            fragment.openOptionsActivity()
        }
        if ("test" == menuId) {
            fragment.testController.run()
        }
        if ("debug" == menuId) {
            debugActions.showMenu()
        }
        // Every handled item ends by closing the popup and restoring system UI flags.
        dismissPopup()
    }

    private fun share() {
        val props = HashMap<String, String>()
        props["name"] = "menu_share"
        Analytics.logEvent("action", props)
        fragment.showShareDialog()
    }

    /**
     * Shared by the list item and the refresh icon; the reload goes through the window controller.
     */
    private fun updateWeather() {
        Logger.info("OverflowMenuController.onUpdateWeather()")
        val props = HashMap<String, String>()
        props["name"] = "menu_update_weather"
        Analytics.logEvent("action", props)
        fragment.win.controller().reloadWeather()
    }

    /**
     * Runs from the popup's dismiss listener, so closing by an outside touch or the back key also
     * clears the field and restores system UI flags.
     */
    private fun onPopupDismissed() {
        dismissPopup()
    }

    /**
     * A null url is sent to the crash reporter as an exception, and nothing opens.
     */
    private fun openChat() {
        val url = chatUrl
        if (url == null) {
            CrashReporter.logException(IllegalStateException("chat url is null"))
            return
        }
        DeviceProfile.openUrl(url)
    }

    /**
     * Every input is set before update() runs. The non-picture flag is false when the landscape
     * has no info and true only when the manifest type differs from "picture".
     */
    private fun syncViewModel() {
        val win = fragment.win
        val info = win.controller().renderer().stage().landscapeView().landscape().info()
        viewModel.setNonPictureLandscape(info != null && info.mainInfo.manifest.type != "picture")
        val mainWeatherInfo = win.mainWeatherInfo()
        viewModel.setMainWeatherInfo(mainWeatherInfo)
        viewModel.setRadarAvailable(win.radarController().isAvailable())
        viewModel.setMainLocationInfo(fragment.mainLocationInfo)
        viewModel.setOrientation(fragment.requireActivity().resources.configuration.orientation)
        viewModel.update()
    }

    /**
     * Call while the fragment is still attached, since requireActivity throws otherwise.
     */
    fun release() {
        val activity = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.onConfigurationChange.remove(orientationListener)
        }
        captureController = null
    }

    val activity: Activity
        get() = fragment.requireActivity()

    fun dispose() = release()

    fun testAlarm() = openAlarmSettings()

    fun openAlarmSettings() {
        Logger.info("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.start(activity)
    }

    /**
     * Each header icon closes the popup before starting its action; other view ids are ignored.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (R.id.refresh == id) {
            dismissPopup()
            updateWeather()
        } else if (R.id.alarm == id) {
            dismissPopup()
            openAlarmSettings()
        } else if (R.id.surprise == id) {
            dismissPopup()
            surpriseHandler.start()
        }
    }

    fun open() {
        Logger.info("OverflowMenuController.open()")
        // The sync runs before the already-open check, so a rejected call still refreshes the view
        // model.
        syncViewModel()
        if (popupWindow != null) {
            CrashReporter.logException(IllegalStateException("Popup menu is already open"))
            return
        }
        Clock.getInstance().update()
        val inflater = fragment.layoutInflater
        val contentView: View = inflater.inflate(R.layout.overflow_menu_layout, null)
        val refreshIcon: View = contentView.findViewById(R.id.refresh)
        refreshIcon.setOnClickListener(this)
        val alarmIcon: View = contentView.findViewById(R.id.alarm)
        // GONE removes the alarm icon from the layout entirely when alarms are unsupported.
        alarmIcon.visibility = if (YoModel.isAlarmClockSupported()) View.VISIBLE else View.GONE
        alarmIcon.setOnClickListener(this)
        val surpriseIcon: View = contentView.findViewById(R.id.surprise)
        surpriseIcon.setOnClickListener(this)
        val listView: ListView = contentView.findViewById(R.id.overflow_menu_list)
        val adapter = OverflowMenuAdapter(activity, viewModel.menuItems())
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
        // The list width is the widest row scaled by 1.05 and truncated, e.g. 201 px becomes 211.
        val maxWidth = MenuWidthCalculator.measureMaxWidth(fragment.requireActivity(), adapter)
        val factor = 1.05f
        listView.layoutParams.width = (maxWidth * factor).toInt()
        val popupWindow = PopupWindow(fragment.activity)
        popupWindow.contentView = contentView
        popupWindow.width = 500
        popupWindow.height = 500
        // With focus and outside touches enabled, a tap outside the popup or the back key
        // dismisses it and fires onPopupDismissed.
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(
            fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        popupWindow.isOutsideTouchable = true
        PopupUtils.setElevation(popupWindow, 8f)
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        popupWindow.setOnDismissListener { onPopupDismissed() }
        val hostView = fragment.requireActivity().findViewById<View>(R.id.main_content)
        // Four dp converted to pixels, e.g. a scale of 2.5 gives 10 px, used for both the x and
        // the y offset.
        val offset = (4 * fragment.win.uiController().stage().uiManager().dpScale()).toInt()
        popupWindow.animationStyle = R.style.PopupAnimation
        try {
            // Anchored at the top right, or at the top left when the layout is right-to-left.
            val gravity: Int = Gravity.TOP or (if (AppConfig.isRtl) Gravity.LEFT else Gravity.RIGHT)
            popupWindow.showAtLocation(hostView, gravity, offset, offset)
        } catch (e: Exception) {
            Logger.error(e)
            return
        }
        // Stored only after showAtLocation succeeds.
        this.popupWindow = popupWindow
        HintController.instance.onMenuOpen()
    }

    /**
     * Also runs when no popup is open: dismiss is skipped, the field stays null and the system UI
     * flags are still updated.
     */
    private fun dismissPopup() {
        val popup = popupWindow
        popup?.dismiss()
        popupWindow = null
        fragment.updateSystemUiFlags()
    }

    companion object MenuWidthCalculator {
        /**
         * Passes each row's view back to getView for the next position and measures it with
         * unspecified specs (0, 0), so each row reports its natural width. An empty adapter
         * returns 0.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            val mMeasureParent = FrameLayout(context)
            val count = adapter.count
            var maxWidth = 0
            var row: View? = null
            for (i in 0 until count) {
                row = adapter.getView(i, row, mMeasureParent)
                row.measure(0, 0)
                val rowWidth = row.measuredWidth
                if (rowWidth > maxWidth) {
                    maxWidth = rowWidth
                }
            }
            return maxWidth
        }
    }
}
