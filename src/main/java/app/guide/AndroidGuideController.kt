/*
 * Decides which guide to start at app startup, at each launch, and after the
 * notification-permission step. Each check returns true as soon as it starts a guide, so the
 * checks after it are skipped. tryShowStartupGuide and tryShowLaunchGuide walk fixed priority
 * lists of conditions read from GeneralOptions, GeneralSettings, the YoModel remote config and
 * platform state. checkGuides tries the notification permission guide first and otherwise runs
 * showNextGuide, which ends in the promo, the inspector tutorial or onGuidesDone. Dialogs are
 * built on the activity of the MainFragment reached by casting the host window.
 */
package app.guide

import android.app.AlertDialog
import android.os.Build
import android.view.View
import android.widget.CheckBox
import alarm.Alarm
import analytics.Analytics
import config.AppConfig
import gd.GuideController
import guide.Guide
import guides.LandscapeAction
import guides.OceanUpdateGuide
import guides.OpenAnyLandscapeGuide
import guides.PhotoLandscapeGuide
import guides.RadarButtonGuide
import guides.SberPublishGuide
import guides.WaterOnPhotoGuide
import yo.window.HomeController
import landscapes.LandscapeSupport
import app.main.MainFragment
import core.AppContext
import res.Layouts
import rs.lib.mp.event.EventListener
import util.StringUtils
import time.TimeUtils
import util.ExactAlarmUtils
import util.PermissionUtils
import app.debug.HostFragmentBase as AndroidWindow
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

class AndroidGuideController(win: HomeController) : GuideController(win) {
    /**
     * Starts the promo guide at most once. It needs the remote promo flag, the exact event id and
     * an unseen feature id. The feature is marked seen right after startGuide, so later calls
     * return false. Returns true only when a guide was started, which lets callers stop their
     * chain.
     */
    private fun tryRustorePromo(): Boolean {
        // rustore promo event for authored landscapes
        if (!YoModel.remoteConfig.isRustorePromoEvent) return false
        if (YoModel.remoteConfig.rustorePromoEventId != "rustore_authored_landscape") return false

        // The same string as the event id checked above; it also serves as the seen-feature key.
        val featureId = "rustore_authored_landscape"
        if (GeneralOptions.wasFeatureSeen(featureId)) return false

        val guide = PhotoLandscapeGuide(this)
        guide.isModal = true
        startGuide(guide)

        GeneralOptions.markFeatureSeen(featureId)
        return true
    }

    /**
     * Attached only to the notification permission guide. On finish it disposes the action and
     * clears the current guide. It continues to showNextGuide only when the action was not
     * cancelled, so a cancelled run ends the chain without reaching onGuidesDone.
     */
    private val guideFinishListener = object : EventListener<LandscapeAction?> {
        override fun onEvent(value: LandscapeAction?) {
            // A null event value throws here, so the guide must always report an action.
            val action = checkNotNull(value)
            val isCancelled = action.isCancelled
            action.dispose()
            setCurrentGuide(null)
            if (!isCancelled) {
                showNextGuide()
            }
        }
    }

    /**
     * Fallback order after the permission step: the promo first, then the inspector tutorial, and
     * onGuidesDone only when neither starts.
     */
    private fun showNextGuide() {
        if (tryRustorePromo()) return

        val gu = GeneralOptions
        // The tutorial is skipped while the inspector HUD is already visible, even if the tutorial
        // is incomplete.
        if (!gu.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            showTutorialGuide()
            return
        }
        onGuidesDone()
    }

    /**
     * Shows a one-time update card for the landscape with this app id. Returns false once the
     * feature id "<appId>-update" has been seen, or when the install version code is above 1045.
     */
    private fun showOceanUpdateGuide(): Boolean {
        val appId = "com.yowindow.ocean"
        val featureId = "$appId-update"
        if (GeneralOptions.wasFeatureSeen(featureId) || GeneralOptions.installVersionCode > 1045) return false
        val g = OceanUpdateGuide(this, appId, "ocean_promo_512")
        val c = g.getCard()
        c.setBadge(AppConfig.translate("Updated"))
        // The landscape must be present in the collection; a null from getOrNull fails the cast
        // and throws.
        val info = LandscapeInfoCollection.getOrNull(appId) as LandscapeInfo
        c.setTitle(AppConfig.translate(checkNotNull(info.manifest.name)) + " - " + AppConfig.translate("Updated"))
        c.setMessage("🐳⛵\uD83D\uDEF3\uFE0F " + AppConfig.translate("Fish and ships"))
        // The guide receives the same feature id that is tested at the top of this method.
        g.setFeatureId(featureId)
        startGuide(g)
        return true
    }

    /**
     * JvmName gives the getter a distinct JVM name, because the default getMainFragment would
     * clash with the explicit function below.
     */
    val mainFragment: MainFragment
        @JvmName("mainFragmentValue") get() = getMainFragment()

    fun getMainFragment(): MainFragment {
        // Throws ClassCastException if the host window is not a HostFragmentBase or its fragment
        // is not a MainFragment. Every guide in these files reaches the fragment through this
        // call.
        return (win as AndroidWindow).getFragment() as MainFragment
    }

    /**
     * Builds a single-button dialog. It is cancelable, so back or an outside tap just dismisses
     * it, while Update opens the store rate page through YoModelHelper.
     */
    fun showUpdateDialog(title: String?) {
        val message = AppConfig.translate("You need to update YoWindow")
        val builder = AlertDialog.Builder(getMainFragment().activity)
        builder.setMessage(message)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(title)
        builder.setPositiveButton(AppConfig.translate("Update")) { _, _ ->
            val activity = getMainFragment().requireActivity()
            YoModelHelper.openStoreRatePage(activity)
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * targetId is passed to the navigator unchanged, null included, with false as the second
     * argument.
     */
    fun showOpenDialog(title: String?, message: String?, targetId: String?) {
        val builder = AlertDialog.Builder(getMainFragment().activity)
        builder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher)
        builder.setPositiveButton(AppConfig.translate("Open")) { _, _ ->
            getMainFragment().getNavigator().open(targetId, false)
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * The "Show again" checkbox starts checked. Pressing OK stores its state in
     * toShowExternalStorageAlert, so unchecking it and pressing OK suppresses the startup alert
     * for good. Cancelling leaves the option unchanged, and the alert returns at the next startup.
     */
    private fun showExternalStorageWarning() {
        val alertLayout = View.inflate(getMainFragment().activity, Layouts.alertCheckbox, null)
        val optionCheckBox = alertLayout.findViewById<View>(R.id.alert_checkbox) as CheckBox
        optionCheckBox.setChecked(true)
        optionCheckBox.text = AppConfig.translate("Show again")
        val builder = AlertDialog.Builder(getMainFragment().activity)
        builder.setMessage(
            AppConfig.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).")
        ).setView(alertLayout).setCancelable(true)
            .setTitle(AppConfig.translate("YoWindow installed on an external storage."))
        builder.setPositiveButton("OK") { _, _ ->
            GeneralOptions.toShowExternalStorageAlert = optionCheckBox.isChecked
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Checks run in a fixed priority, and the first guide started wins with true; false means no
     * startup guide applies. Most later entries are gated by the install version code and
     * wasFeatureSeen.
     */
    override fun tryShowStartupGuide(): Boolean {
        if (BackSoonRuGuide.shouldShow()) {
            val guide = BackSoonRuGuide(this)
            guide.isModal = true
            startGuide(guide)
            return true
        }
        // The storage state is logged on every call that gets past the first check, whether or not
        // the alert is then shown.
        val isExternalStorage = PermissionUtils.isInstalledOnExternalStorage(AppContext.getContext())
        val data = java.util.HashMap<String, Any?>()
        data["action"] = StringUtils.fromBoolean(isExternalStorage)
        Analytics.instance.logEvent("externalStorage", data)

        if (GeneralOptions.toShowExternalStorageAlert && isExternalStorage) {
            // ExternalStorageAlertGuide finishes right after opening its dialog, so the guide flow
            // does not wait for the user's answer.
            startGuide(ExternalStorageAlertGuide(this))
            return true
        }

        val locationManager = YoModel.locationManager
        val homeId = locationManager.resolveHomeId()
        // These are landscapes for the home location not yet announced. When landscapes are
        // unsupported, they are marked notified instead, so they are not found again on the next
        // startup.
        val toNotifyIds = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId)
        if (toNotifyIds.isNotEmpty()) {
            if (LandscapeSupport.isSupported()) {
                startGuide(NewLandscapesGuide(this))
                return true
            } else {
                LocationLandscapeUtil.markAllLandscapesNotified(homeId)
            }
        }
        // The same guide is started with its welcome dialog for a pending flag. The flag is
        // cleared when landscapes are unsupported, so it does not stay pending.
        if (GeneralSettings.isNewLandscapesNotificationPending()) {
            if (LandscapeSupport.isSupported()) {
                val guide = NewLandscapesGuide(this)
                guide.setShowWelcomeDialog(true)
                startGuide(guide)
                return true
            } else {
                GeneralSettings.setNewLandscapesNotificationPending(false)
            }
        }
        // Applies only to installs older than 1306 that have not seen the feature, and only while
        // remote config enables the radar button.
        if (GeneralOptions.installVersionCode < 1306
            && !GeneralOptions.wasFeatureSeen("unlimitedRadar")
            && YoModel.remoteConfig.getBoolean("show_radar_button")
        ) {
            startGuide(RadarButtonGuide(this))
            return true
        }
        if (GeneralOptions.installVersionCode < 1335
            && !GeneralOptions.wasFeatureSeen("waterOnPhoto")) {
            startGuide(WaterOnPhotoGuide(this))
            return true
        }

        // Requires the home location to be in Russia, a Russian locale, a non-empty remote URL and
        // an unseen feature.
        if (LocationInfoCollection.get(homeId).isRussia
            && AppConfig.isRussianLocale()
            && YoModel.remoteConfig.getString("sber_publish_url") != ""
            && !GeneralOptions.wasFeatureSeen("sberPublish")) {
            startGuide(SberPublishGuide(this))
            return true
        }

        // Offered to installs up to and including 1344 when YoModel.store is RUSTORE, until
        // isRuSubscriptionOffered is set.
        if (GeneralOptions.installVersionCode <= 1344
            && YoModel.store == Store.RUSTORE
            && !GeneralOptions.isRuSubscriptionOffered) {
            startGuide(RuStoreGuide(this))
            return true
        }

        if (GeneralOptions.installVersionCode < 1078
            && !GeneralOptions.wasOpenAnyLandscapeSeen) {
            startGuide(OpenAnyLandscapeGuide(this))
            return true
        }
        return false
    }

    /**
     * Per-launch checks, also first match wins. Example for the photo landscape offer: if
     * getNextOfferLaunchCount returns 5 and the activity session count is 5, the guide starts only
     * if the home location has daylight now. A value of -1 skips the branch.
     */
    override fun tryShowLaunchGuide(): Boolean {
        if (showOceanUpdateGuide()) return true

        val homeId = YoModel.locationManager.resolveHomeId()
        val info = LocationInfoCollection.get(homeId)
        // Computed for the home location at the current time before any check, although only the
        // photo landscape offer uses it.
        val isDaylight = info.isDaylight(TimeUtils.getTime())

        if (!GeneralOptions.wasPhotoLandscapeMade && YoModel.isAuthorLandscapesSupported()) {
            val offerAt = GeneralOptions.getNextOfferLaunchCount("photoLandscape")
            if (offerAt != -1L) {
                if (GeneralSettings.getActivitySessionCount() >= offerAt && isDaylight) {
                    startGuide(PhotoLandscapeGuide(this))
                    return true
                }
            }
        }
        // shouldShow force-unwraps the activity, so this must run while the fragment is attached.
        if (BackgroundLocationDisabledGuide.shouldShow(getMainFragment().activity)) {
            startGuide(BackgroundLocationDisabledGuide(this))
            return true
        }

        // Both the guide's own test and alarm clock support must hold.
        if (AlarmClockGuide.shouldShow(getMainFragment().requireContext())) {
            if (YoModel.isAlarmClockSupported()) {
                startGuide(AlarmClockGuide(this))
                return true
            }
        }

        // A value of -1 again disables the offer; otherwise the guide starts once the session
        // count reaches the returned value.
        val temperatureNotificationGuideLaunchCount = GeneralOptions.getNextOfferLaunchCount("temperatureNotificationMissing")
        if (TemperatureNotificationGuide.shouldShow()
            && temperatureNotificationGuideLaunchCount != -1L) {
            if (GeneralSettings.getActivitySessionCount() >= temperatureNotificationGuideLaunchCount) {
                startGuide(TemperatureNotificationGuide(this))
                return true
            }
        }

        // When exact alarms cannot be scheduled, a modal guide is shown only if at least one
        // stored alarm is enabled. With no enabled alarms, nothing is shown for this case.
        if (YoModel.isAlarmClockSupported() && !ExactAlarmUtils.canScheduleExactAlarms(getMainFragment().requireContext())) {
            val alarms = Alarm.getAlarms(getMainFragment().requireContext().contentResolver, null, arrayOf(null))
            if (alarms.any { it.enabled }) {
                val guide = ExactAlarmGuide(this)
                guide.isModal = true
                startGuide(guide)
                return true
            }
        }
        if (AuthoredLandscapesMigrationGuide.shouldShow(getMainFragment().requireContext())) {
            startGuide(AuthoredLandscapesMigrationGuide(this))
            return true
        }
        // The update guide requires an app updater on the fragment, because its launch calls
        // checkNotNull on it.
        if (getMainFragment().getAppUpdater() != null) {
            if (FlexibleAppUpdateGuide.needsUpdate()) {
                startGuide(FlexibleAppUpdateGuide(this))
                return true
            }
        }
        return false
    }

    /**
     * The notification permission guide is tried first; if it does not start, the regular chain
     * runs.
     */
    override fun checkGuides() {
        if (tryNotificationPermissionGuide()) return
        showNextGuide()
    }

    /**
     * Shown on API 33+ when notifications are available, the permission is missing and it was
     * never requested. This is the only guide wired to guideFinishListener, so finishing it
     * uncancelled continues with showNextGuide. Otherwise the method returns the result of the
     * promo attempt.
     */
    override fun tryNotificationPermissionGuide(): Boolean {
        // notifications permission guide
        if (Build.VERSION.SDK_INT >= 33
            && YoModel.areNotificationsAvailable
            && !PermissionUtils.hasNotificationPermission(AppContext.getContext())
            && !GeneralOptions.isNotificationPermissionRequested) {
            val guide = NotificationGuide(this)
            guide.onFinish.add(this.guideFinishListener)
            startGuide(guide)
            return true
        }

        return tryRustorePromo()
    }

    /**
     * Declared inner so it can call the controller's private dialog method. launch finishes right
     * away and leaves the dialog open on its own.
     */
    private inner class ExternalStorageAlertGuide(host: AndroidGuideController) : Guide(host) {
        override fun launch() {
            showExternalStorageWarning()
            finish()
        }
    }
}
