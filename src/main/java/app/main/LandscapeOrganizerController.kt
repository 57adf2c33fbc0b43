/*
 * Shows, updates, hides and removes a landscape organizer fragment in MainFragment's child
 * container, and wires the fragment's view model and a nested categories fragment to the host.
 * open() builds a bundle with the selected landscape id. showOrganizer then either reuses the
 * attached fragment, rebinding and reinitializing its model, or adds a new one; createParams turns
 * the bundle entries into LandscapeBrowseArgs. The model's finish listener leads to handleResult,
 * which hides the organizer, removes it when landscapes changed, and parks the result in
 * pendingResult until the app is ready. After recreation, restore() hides a visible organizer and
 * sets pendingRestore, which restoreIfPending later turns back into a shown fragment.
 */
package app.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import ea.LandscapeBrowseArgs
import reply.ReplyParams
import platform.BundleMaps
import platform.MapBundles
import core.LandscapeParams
import j9.CategoriesFragment
import catalog.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import landscape.organizer2.putResultExtras
import core.DebugFlags
import core.Logger
import rs.lib.mp.event.asListener
import core.Logger as MpLog
import w9.CategoriesViewModel
import analytics.Analytics
import analytics.Crashlytics
import text.StringUtil
import yo.app.R
import yo.host.HostApp
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerController(private val mainFragment: MainFragment) {
    /**
     * Held in one field so bindFragment can test has() and avoid adding it twice; checkNotNull
     * throws if the event delivers null params.
     */
    private val categoriesListener: (LandscapeParams?) -> Unit = { showCategories(checkNotNull(it)) }
    private var destroyed = false

    /**
     * Set by restore() when a recreated organizer came back visible and was hidden; cleared by
     * hideOrganizer and restoreIfPending.
     */
    @JvmField
    var pendingRestore = false
    /**
     * Result that arrived before mainFragment.isAppReady(); applyPendingResult replays it through
     * handleResult.
     */
    @JvmField
    var pendingResult: LandscapeOrganizerResult? = null
    /**
     * Replaced only by an open() that actually shows the organizer; an open() that merely updates
     * an already visible organizer keeps the earlier callback.
     */
    private var resultCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    /**
     * Last categories model wired up, so bindCategoriesModel does not add its signal handlers
     * twice to the same instance.
     */
    private var boundCategoriesModel: CategoriesViewModel? = null

    /**
     * A fragment whose model needs recreation is removed first; if a fragment still sits in the
     * container afterwards, it is reused rather than a second one added.
     */
    private fun showOrganizer(args: Bundle) {
        MpLog.d("LandscapeOrganizerController", "showLandscapeOrganizer")
        HostApp.getInstance().locationServices.viewer.transit(activity, "Landscape Organizer")
        val fragmentManager = mainFragment.childFragmentManager
        removeExistedFragmentIfNeeded(args)

        val existingFragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (existingFragment != null) {
            bindFragment(existingFragment)
            updateOrganizer(args)
            return
        }

        // only one organizer fragment may be attached at a time
        if (fragmentCounter >= 1) return
        // Incremented here and decremented on detach; a nonzero value after a detach means two
        // fragments overlapped, which fails the check under strict checks and is otherwise
        // reported to Crashlytics.
        fragmentCounter += 1
        val fragment = LandscapeOrganizerFragment()
        YoModel.ad.getGdprController()
        args.putBoolean("enable_personalized_ads", false)
        fragment.arguments = args
        // Binding waits for attach, because a fragment's view models cannot be obtained through
        // ViewModelProvider while it is detached.
        fragment.attachSignal.listen(asListener { _: Fragment? -> bindFragment(fragment) })
        fragment.detachSignal.add { _: Fragment? ->
            fragmentCounter -= 1
            check(fragmentCounter == 0 || !DebugFlags.strictChecks)
            if (fragmentCounter > 0) {
                Crashlytics.setCustomKey("fragmentCounter", fragmentCounter)
                Crashlytics.logException(IllegalStateException("More than one fragment attached to the model"))
            }
        }
        // These forwarders let MainFragment react before the organizer opens a native window and
        // after it closes; unbindModel removes the same instances.
        fragment.commandEvent.add(beforeOpenListener)
        fragment.activityResultEvent.add(afterCloseListener)
        // commit() runs later, so findFragmentById may not see the new fragment yet; the counter
        // guards a second open() during that window.
        fragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .add(R.id.landscape_organizer_container, fragment).commit()
    }

    /**
     * Asks the existing model whether the new params need a rebuild; the removal commits
     * immediately, so showOrganizer's next lookup finds the container empty.
     */
    private fun removeExistedFragmentIfNeeded(args: Bundle) {
        val fragment = mainFragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) ?: return
        val params = createParams(LandscapeParams(BundleMaps.toMap(args)))
        val model = ViewModelProvider(fragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        if (!model.isRecreateRequired(params)) return
        removeOrganizer()
    }

    /**
     * The fragment may have been hidden by hideOrganizer or restore(), so after reinitializing the
     * model it is shown again.
     */
    private fun updateOrganizer(args: Bundle) {
        val fragment = organizerFragment ?: return
        val model = ViewModelProvider(fragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        model.init(createParams(LandscapeParams(BundleMaps.toMap(args))))
        if (categoriesFragment != null) {
            bindCategoriesModel()
        }
        mainFragment.childFragmentManager.beginTransaction().show(fragment).commit()
    }

    /**
     * Finish and remove listeners are set by setters, so rebinding replaces them; moreClickedEvent
     * uses add, hence the has() guard.
     */
    private fun bindFragment(fragment: Fragment) {
        val model = ViewModelProvider(fragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        model.setOnFinishListener { handleResult(it) }
        model.setOnRemoveListener { removeOrganizer() }
        if (!model.moreClickedEvent.has(categoriesListener)) {
            model.moreClickedEvent.add(categoriesListener)
        }
    }

    /**
     * The categories model uses the default factory and is scoped to the categories fragment, so a
     * freshly created categories fragment yields a new instance that must be wired again.
     */
    private fun bindCategoriesModel() {
        val fragment = categoriesFragment ?: return
        val categoriesModel = ViewModelProvider(fragment).get(CategoriesViewModel::class.java)
        if (categoriesModel === boundCategoriesModel) return
        boundCategoriesModel = categoriesModel
        // The categories fragment lives in the organizer's child manager, so the organizer exists
        // whenever this point is reached.
        val organizerFragment = this.organizerFragment ?: throw IllegalStateException("Required value was null.")
        val viewModel = ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        categoriesModel.categoriesListSetSignal.add(viewModel::setLandscapeSets)
        categoriesModel.openCategorySignal.add { it?.let(viewModel::switchToCategory) }
        // Lets the categories model ask the organizer's view model to mark the given item as the
        // selected category.
        categoriesModel.setSelectedCategoryRequest.request(asListener { item: LandscapeItem? -> setSelectedState(checkNotNull(item)) })
        categoriesModel.goBackEvent.add { viewModel.onBackPressed(checkNotNull(it)) }
        categoriesModel.selectItemEvent.add { it?.let(viewModel::onLandscapeSelected) }
    }

    /**
     * Only moreClicked and the two forwarders are detached; the finish and remove listeners stay
     * set on the model.
     */
    private fun unbindModel() {
        val fragment = organizerFragment ?: return
        val model = ViewModelProvider(fragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        model.moreClickedEvent.removeAll()
        fragment.commandEvent.remove(beforeOpenListener)
        fragment.activityResultEvent.remove(afterCloseListener)
    }

    private val activity: Activity
        get() = mainFragment.requireActivity()

    /**
     * Resolved through the organizer's child manager, so this is null whenever there is no
     * organizer.
     */
    private val categoriesFragment: CategoriesFragment?
        get() = organizerFragment?.childFragmentManager?.findFragmentById(R.id.landscape_categories_fragment) as CategoriesFragment?

    val hostFragment: MainFragment
        get() = mainFragment

    private val organizerFragment: LandscapeOrganizerFragment?
        get() = mainFragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?

    private fun handleResult(result: LandscapeOrganizerResult) {
        // The organizer is hidden first; when landscapes were modified or invalidated it is also
        // removed, so the next open builds a fresh one.
        hideOrganizer()
        if (result.isLandscapeModified || result.isInvalidated) {
            removeOrganizer()
        }
        // Example: a modified result arrives before the app is ready; the organizer is hidden and
        // removed, and the result is stored. Later applyPendingResult calls this again: hiding is
        // a no-op, removeOrganizer returns early, and the callback runs.
        if (!mainFragment.isAppReady()) {
            pendingResult = result
            return
        }
        pendingResult = null
        mainFragment.onAfterNativePopupClosed()
        result.putResultExtras(Intent())
        resultCallback?.invoke(result)
    }

    /**
     * commitNow hides synchronously; the isVisible test skips a fragment that is already hidden.
     * transit(activity, null) clears the label that showOrganizer set.
     */
    private fun hideOrganizer() {
        pendingRestore = false
        HostApp.getInstance().locationServices.viewer.transit(activity, null)
        val fragmentManager = mainFragment.childFragmentManager
        val fragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (fragment != null && fragment.isVisible) fragmentManager.beginTransaction().hide(fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitNow()
    }

    /**
     * The organizer's menu is hidden while categories are shown and restored in handleBack;
     * commitNow makes the new fragment findable before bindCategoriesModel looks it up.
     */
    private fun showCategories(args: LandscapeParams) {
        organizerFragment?.setMenuVisibility(false)
        val categoriesFragment = CategoriesFragment()
        val categoriesBundle = MapBundles.toBundle(args.toMap())
        // Logs the byte size of the categoryItem string, which defaults to "[]" when absent.
        if (DebugFlags.logParcelSize) {
            Logger.i("LandscapeOrganizerController", "onMoreClick: parcel size=${StringUtil.toBytes(args.getString("categoryItem", "[]")).size}")
        }
        categoriesFragment.arguments = categoriesBundle
        (organizerFragment ?: throw IllegalStateException("Required value was null.")).childFragmentManager.beginTransaction()
            .replace(R.id.landscape_categories_fragment, categoriesFragment).commitNow()
        bindCategoriesModel()
    }

    private fun setSelectedState(item: LandscapeItem) {
        val fragment = organizerFragment ?: throw IllegalStateException("Required value was null.")
        ViewModelProvider(fragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java).setSelectedCategory(item)
    }

    /**
     * Copied to a local so the null check and the call see the same value.
     */
    fun applyPendingResult() {
        val pendingResult = pendingResult
        if (pendingResult != null) {
            handleResult(pendingResult)
        }
    }

    /**
     * Listeners are removed before being added so repeated restores do not stack duplicates; a
     * visible organizer is hidden and flagged for restoreIfPending.
     */
    fun restore() {
        val f = organizerFragment
        if (f != null) {
            bindFragment(f)
            f.commandEvent.remove(beforeOpenListener)
            f.commandEvent.add(beforeOpenListener)
            f.activityResultEvent.remove(afterCloseListener)
            f.activityResultEvent.add(afterCloseListener)
            if (!f.isHidden) {
                if (DebugFlags.showRestoreToast) {
                    Toast.makeText(activity, "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                mainFragment.childFragmentManager.beginTransaction().hide(f).commitNow()
                pendingRestore = true
            }
        }
        if (categoriesFragment != null) {
            bindCategoriesModel()
        }
    }

    /**
     * If the organizer is already visible, only its model is updated with the new params, with an
     * empty bundle when args is null.
     */
    fun open(args: Bundle?, callback: ((LandscapeOrganizerResult) -> Unit)?) {
        MpLog.d("LandscapeOrganizerController", "openLandscapeOrganizer")
        val organizerFragment = organizerFragment
        if (organizerFragment != null && !organizerFragment.isHidden) {
            organizerFragment.setMenuVisibility(true)
            MpLog.i("LandscapeOrganizerController", "openLandscapeOrganizer: skipping. Already opened!")
            val model = ViewModelProvider(organizerFragment, ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
            val bundle = args ?: Bundle.EMPTY
            model.update(createParams(LandscapeParams(BundleMaps.toMap(bundle))))
            return
        }
        resultCallback = callback
        Analytics.track("open_landscape_organizer", null)
        val locationManager = HostApp.getInstance().model.locationManager
        val selectedLandscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationManager.selectedId)
        val mapBundle = Bundle()
        // Put before putAll, so a selectedLandscapeId supplied in args overrides the one derived
        // from the selected location.
        mapBundle.putString("selectedLandscapeId", selectedLandscapeId)
        if (args != null) {
            mapBundle.putAll(args)
        }
        Logger.log("openLandscapeOrganizer(), before native-window open")
        mainFragment.onBeforeNativeWindowOpen()
        showOrganizer(mapBundle)
    }

    /** Opens the organizer with [args]; [callback] gets its result (as open()). */
    fun organize(args: Bundle?, callback: (LandscapeOrganizerResult) -> Unit) = open(args, callback)

    /**
     * Order: close the categories fragment first, then let the organizer handle back, then hide
     * it; false is returned only when no visible organizer exists.
     */
    fun handleBack(): Boolean {
        val organizerFragment = organizerFragment ?: return false
        if (!organizerFragment.isVisible) return false
        val categoriesFragment = categoriesFragment
        if (categoriesFragment != null) {
            this.organizerFragment?.setMenuVisibility(true)
            organizerFragment.childFragmentManager.beginTransaction().remove(categoriesFragment).commitNow()
            return true
        }
        // When the organizer handles back itself, it stays open; otherwise it is hidden, which
        // takes the back press.
        if (organizerFragment.onBackPressed()) return true
        // The host is notified before hiding, matching the order in handleResult.
        mainFragment.onAfterNativePopupClosed()
        hideOrganizer()
        return true
    }

    /**
     * destroyed is set, and the model's listeners are detached so a destroyed view no longer
     * receives organizer events.
     */
    fun onDestroyView() {
        MpLog.d("LandscapeOrganizerController", "onDestroyView")
        destroyed = true
        unbindModel()
    }

    /**
     * Called with an empty bundle, so createParams falls back to its defaults, such as openEnabled
     * true and selectedLandscapeId null.
     */
    fun restoreIfPending() {
        if (pendingRestore) {
            updateOrganizer(Bundle())
            pendingRestore = false
        }
    }

    /**
     * commitNowAllowingStateLoss lets the removal happen even after the host's state was saved,
     * which invalidate() and handleResult can hit.
     */
    fun removeOrganizer() {
        MpLog.i("LandscapeOrganizerController", "removeLandscapeOrganizer")
        if (organizerFragment == null) return
        unbindModel()
        val transaction = mainFragment.childFragmentManager.beginTransaction()
        val fragment = organizerFragment ?: throw IllegalStateException("Required value was null.")
        transaction.remove(fragment).commitNowAllowingStateLoss()
    }

    /** The landscapes changed: the organizer is rebuilt on its next open. */
    fun invalidate() = removeOrganizer()

    /**
     * These entry points only delegate to the methods above.
     */
    fun onRestore() = restore()

    fun onStartAfterAppReady() = restoreIfPending()

    fun afterAppReady() = applyPendingResult()

    fun onBackPressed(): Boolean = handleBack()

    fun dispose() = onDestroyView()

    /**
     * Kept as fields so the same instances can be removed from the fragment's events.
     */
    private val beforeOpenListener: (Any?) -> Unit = {
        Logger.log("LandscapeOrganizerController.onBeforeActivityOpen()")
        mainFragment.onBeforeNativeWindowOpen()
    }

    private val afterCloseListener: (Any?) -> Unit = {
        Logger.log("LandscapeOrganizerController.onAfterActivityClosed()")
        mainFragment.onAfterNativeActivityClosed()
    }

    /**
     * Counts organizer fragments attached by this controller; it is declared here but set to 0
     * when the controller is constructed.
     */
    private var fragmentCounter = 0

    companion object {
        /**
         * Example with empty args: scrollToMiddle false, openEnabled true, openCameraEnabled true,
         * discovery false, selection mode false; geolocation is then used only if "#home" is
         * selected and geolocation is enabled.
         */
        fun createParams(args: LandscapeParams): LandscapeBrowseArgs {
            val p = LandscapeBrowseArgs().apply {
                scrollToLandscape = args.getString("extra_scroll_to_landscape")
                scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false)
                locationId = args.getString("locationId")
                resolvedLocationId = args.getString("resolvedLocationId")
                selectedLandscapeId = args.getString("selectedLandscapeId")
                openEnabled = args.getBoolean("openEnabled", true)
                openCameraEnabled = args.getBoolean("extra_open_camera_enabled", true)
                galleryAndCameraButtonsDiscovery = args.getBoolean("extra_gallery_and_camera_buttons_discovery", false)
            }
            val locationManager = YoModel.locationManager
            val landscapeSelectionMode = args.getBoolean("extra_landscape_selection_mode", false)
            p.landscapeSelectionMode = landscapeSelectionMode
            // In selection mode useGeoLocation keeps whatever value LandscapeBrowseArgs gives it.
            if (!landscapeSelectionMode) {
                p.useGeoLocation =
                    ("#home" == locationManager.selectedId) && locationManager.isGeoLocationEnabled
            }
            val geoLocationCityId: String?
            if (p.useGeoLocation) {
                val geoLocationId = locationManager.geoLocationInfo.locationId
                geoLocationCityId = geoLocationId?.let { locationManager.resolveCityIdOrNull(it) }
                val lastCityId = UiOptions.Hud.landscapeOrganizer.lastGeoLocationCityId
                // True only when a last city id was stored and differs; for example, stored "c1"
                // with a current null or "c2" gives true, and nothing stored gives false.
                val isNewGeoLocation = lastCityId != null && lastCityId != geoLocationCityId
                p.isNewGeoLocation = isNewGeoLocation
                Logger.log("LandscapeOrganizerParams.init(), lastCityId=$lastCityId, geoLocationId=$geoLocationId, myIsNewGeoLocation=$isNewGeoLocation")
            }
            // Reply params are parsed from JSON only when the key is present.
            args.getString("reply_to_comment_params")?.let {
                p.replyParams = ReplyParams.fromJson(it)
            }
            return p
        }
    }
}
