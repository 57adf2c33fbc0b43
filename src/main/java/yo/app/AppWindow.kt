/*
 * AppWindow adapts the shared HomeWindowBase to Android by resolving the host fragment on every
 * call through the wrapped HostFragmentBase, casting it to MainFragment or reaching its TvFragment
 * parent, then forwarding each request to a controller on that fragment or building a dialog or
 * intent itself. Dialogs such as the sale offer are bracketed by onBeforeNativeWindowOpen2 before
 * show and onAfterNativePopupClosed2 on dismiss. Landscape organizer results go first to the
 * caller's callback and then through the companion helper to handleLandscapeResult. File picking
 * registers a result listener on the main fragment's ActivityResultController before launching the
 * pick intent under the same request code.
 */
package yo.app

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentTransaction

import app.debug.HostFragmentBase
import app.dialogs.NewFeatureDialog
import app.main.MainFragment
import app.main.OverflowMenuPresenter
import app.permission.StorageAccessHolder
import app.testui.TestFragment

import com.squareup.picasso.Picasso

import platform.IntentUtils
import platform.MapBundles

import resources.IconConstants
import resources.LayoutConstants
import resources.MenuConstants

import id.HomeWindowBase

import io.source.FileSourceIntents

import actions.ExternalActions
import ui.BaseDialog as SystemActions

import ui.ActivityResultController
import android.widget.ArrayAdapter as MenuAdapter
import ui.SimpleMenuItem

import androidactions.AndroidExternalActions

import config.AppConfig

import offer.OfferHelper

import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController as TaskQueue

import photo.PhotoContent

import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.model.weather.MomentWeather
import yo.tv.TvFragment

import device.DeviceProfile

import core.DebugFlags

import util.LanguageSupport

/**
 * Android side of [HomeWindowBase]: shows the app's dialogs, starts intents and routes
 * activity results for the main and TV fragments.
 */
class AppWindow(awin: HostFragmentBase) : HomeWindowBase(awin) {
  private val window = awin
  /**
   * Calls getFragment() each time instead of caching it, so every method below acts on whatever
   * fragment the host currently reports.
   */
  private fun getHostFragment() = window.getFragment()

  /**
   * Throws ClassCastException when the host is not a MainFragment (on TV it is the one the
   * TvFragment shows).
   */
  private fun getMainFragment(): MainFragment = getHostFragment() as MainFragment

  /** On TV the main screen is shown inside the TvFragment, the TV's host. */
  private fun getTvFragment(): TvFragment? = getHostFragment().parentFragment as? TvFragment

  private fun openPurchaseScreen() {
      // Goes through getMainFragment, so on a host that is not a MainFragment this throws before
      // the store opens.
      OfferHelper.openStore(getMainFragment().requireActivity())
  }

  private fun showSaleDialog() {
      // Updates the "sale" series counter when the dialog opens, whatever way the dialog is later
      // closed.
      GeneralOptions.setNextOfferLaunchCount("sale", -1L)
      val view = LayoutInflater.from(getHostFragment().activity).inflate(R.layout.sale_dialog_layout, null)

      val discountPercent = YoModel.licenseManager.getDiscountPercent()
      view.findViewById<TextView>(R.id.name).text =
          "YoWindow - " + AppConfig.translate("Full Version")
      // The discount is the {0} argument; a discount of 30 yields "Sale! 30% off".
      val s = arrayOf("" + discountPercent)
      view.findViewById<TextView>(R.id.sale).text =
          AppConfig.format("Sale! {0}% off", s)
      val summary = view.findViewById<TextView>(R.id.summary)
      var summaryText: String = """
                ${AppConfig.translate("No ads, no limitations, all landscapes available")}
                - ${AppConfig.translate("Forecast in notification area")}
                """.trimIndent()
      // The two-line default is replaced by a three-item bullet list only when a translation for
      // the notification line exists, that is when translateOrNull returns non-null; trimIndent
      // strips the shared leading indentation in both variants.
      if (AppConfig.translateOrNull("Forecast in notification area") != null) {
          summaryText = """
                - ${AppConfig.translate("No advertising")}
                - ${AppConfig.translate("All landscapes available")}
                - ${AppConfig.translate("Forecast in notification area")}
                """.trimIndent()
      }
      summary.text = summaryText
      // The checkbox starts visible and checked, and its state when the dialog closes decides
      // whether the offer is rescheduled.
      val saleCheckBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
      saleCheckBox.visibility = View.VISIBLE
      saleCheckBox.isChecked = true
      saleCheckBox.text = AppConfig.translate("Remind Me Later")

      val builder = androidx.appcompat.app.AlertDialog.Builder(getContext())
      builder.setView(view).setCancelable(true)
      // The dialog is created before the button and image listeners are attached so both can
      // dismiss it after opening the store.
      val dialog = builder.create()

      val button = view.findViewById<Button>(R.id.add_button)
      button.text = AppConfig.translate("Get Full Version")
      button.setOnClickListener { _ ->
          openPurchaseScreen()
          dialog.dismiss()
      }

      val img  = view.findViewById<ImageView>(R.id.image).apply {
          setOnClickListener {
              openPurchaseScreen()
              dialog.dismiss()
          }
      }
      var saleUrl = "http://" + YoModel.rootDomain + "/img/forever/sale"
      saleUrl += discountPercent
      var language = AppConfig.getLanguage(AppConfig.getLocale())
      if ("uk" == language) {
          language = "ru"
      }
      val allowedLanguages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",").toTypedArray()
      if (!LanguageSupport.instance.contains(allowedLanguages, language)) {
          language = "en"
      }

      saleUrl += "/$language.png"
      // Picasso loads asynchronously, scales the image to the ImageView's size and shows the
      // placeholder until the download finishes.
      Picasso.get().load(saleUrl).fit().placeholder(IconConstants.placeholder).into(img)

      dialog.setCanceledOnTouchOutside(true)
      dialog.setOnCancelListener { _ -> scheduleSaleOffer(saleCheckBox.isChecked) }

      // Captured once so the dismiss listener restores the same fragment that
      // onBeforeNativeWindowOpen2 is called on below.
      val mainFragment: MainFragment = getMainFragment()
      dialog.setOnDismissListener { _ ->
          scheduleSaleOffer(saleCheckBox.isChecked)
          mainFragment.onAfterNativePopupClosed2()
      }
      mainFragment.onBeforeNativeWindowOpen2()
      dialog.show()
  }

  /**
   * Schedules the next "sale" launch with 2 only when "Remind Me Later" is checked; unchecked,
   * nothing is scheduled here.
   */
  private fun scheduleSaleOffer(noAlert: Boolean) {
      if (noAlert) {
          val seriesName = "sale"
          GeneralOptions.scheduleNextLaunchOffer(seriesName, 2)
      }
  }

  fun getActivity2(): Activity {
    // requireActivity throws IllegalStateException when the host fragment is not attached;
    // getContext below does the same through requireContext.
    return getHostFragment().requireActivity()
  }

  fun getContext(): Context {
      return getHostFragment().requireContext()
  }

  fun getTaskQueue(): TaskQueue {
      return controller().getTaskQueue()
  }


  override fun unlockOrientation() {
      getActivity2().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
  }

  override fun createExternalActions(): ExternalActions {
      return AndroidExternalActions(getHostFragment().requireContext())
  }

  /**
   * Checks run in order: the Amazon store returns false at once; otherwise the direct
   * change-wallpaper intent for the app's Wallpaper component is probed, then the generic chooser;
   * on API 30+ the result is forced to true; API 24+ and 23+ checks can still veto it, and any
   * exception gives false. On an API 31 device where setting wallpaper is disallowed, both probes
   * are bypassed to true and then reset to false.
   */
  override fun canSetLiveWallpaper(): Boolean {
      if (YoModel.store == Store.AMAZON) {
          return false
      }
      val wallpaperManager = WallpaperManager.getInstance(getHostFragment().activity)
      val cn = ComponentName(getActivity2().packageName, "yo.wallpaper.Wallpaper")
      var canSet = run {
          val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
          intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn)
          IntentUtils.isIntentResolvable(getHostFragment().requireActivity(), intent)
      }
      if (!canSet) {
          val intent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
          canSet = IntentUtils.isIntentResolvable(getHostFragment().requireActivity(), intent)
      }
      if (android.os.Build.VERSION.SDK_INT >= 30) {
          canSet = true
      }
      try {
        if (android.os.Build.VERSION.SDK_INT >= 24 && !wallpaperManager.isSetWallpaperAllowed()) canSet = false
        if (android.os.Build.VERSION.SDK_INT >= 23 && !wallpaperManager.isWallpaperSupported()) canSet = false
        return canSet
      } catch (e: Exception) {
        return false
      }
  }
  override fun openHelp() {
    // Debug and test builds route help to the main fragment's current help action instead of the
    // base behaviour.
    if (DebugFlags.isDebug || DebugFlags.isTestBuild) {
        getMainFragment().handleCurrentHelpAction()
        return
      }
      super.openHelp()
  }

  override fun setPortraitOrientation() {
      getActivity2().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
  }

  override fun createSystemActions(): SystemActions {
      return NewFeatureDialog(getHostFragment().requireContext())
  }

  /**
   * Asks for confirmation before making a location home; "No" does nothing and "Yes" runs
   * onHomeChosen.
   */
  override fun askSetHome(locationId: String) {
      val info = LocationInfoCollection.get(locationId)
      val builder = AlertDialog.Builder(getHostFragment().requireContext())
      val title = AppConfig.format("Are you sure to set {0} as home?", arrayOf(info.formatTitle()))
      builder.setMessage(AppConfig.translate("\"Home\" is opened on app launch"))
      builder.setTitle(title)
      builder.setNegativeButton(AppConfig.translate("No")) { di, _: Int -> ignoreChoice(di) }
      builder.setPositiveButton(AppConfig.translate("Yes")) { di, i: Int -> onHomeChosen(locationId, di, i) }
      val dialog = builder.create()
      // The positive button is focused inside the show listener because AlertDialog.getButton
      // returns null until the dialog has been shown; focusability is set first so key-driven
      // devices land on "Yes".
      dialog.setOnShowListener {
          focusDialogButton(dialog, it)
      }
      dialog.show()
  }

  private fun ignoreChoice(di: DialogInterface) {
  }

  /**
   * Both fields are set before apply() so the location manager commits a fixed home with
   * geolocation off in one step.
   */
  private fun onHomeChosen(locationId: String, di: DialogInterface, i: Int) {
      val locationManager = YoModel.locationManager
      locationManager.fixedHomeId = locationId
      locationManager.isGeoLocationOn = false
      locationManager.apply()
  }

  private fun focusDialogButton(dialog: AlertDialog, di: DialogInterface?) {
      val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
      button.isFocusable = true
      button.isFocusableInTouchMode = true
      button.requestFocus()
  }

  /**
   * Returns true when the key is consumed in debug or test builds; false leaves the key to the
   * caller.
   */
  override fun handleHelpKey(): Boolean {
    if (DebugFlags.isDebug || DebugFlags.isTestBuild) {
      getMainFragment().handleCurrentHelpAction()
      return true
    }
    return false
  }

  override fun openWeatherSettings() {
      getMainFragment().openCurrentWeatherSettings2()
  }


  override fun openOverflowMenu() {
      val c = getMainFragment().getOverflowMenuController()
      OverflowMenuPresenter(c).show()
  }

  /**
   * The TestFragment is added to the host's child container and placed on the back stack, so Back
   * removes it.
   */
  override fun openTestFragment(callback: (Any?) -> Unit) {
      val fm = getHostFragment().getChildFragmentManager()
      var fragment = TestFragment(callback)

      fm.beginTransaction()
          .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .add(R.id.test_fragment_container, fragment)
          .addToBackStack(null)
          .commit()
  }

  override fun requestLandscape(url: String?, context: Map<*, *>?, callback: ((LandscapeOrganizerResult) -> Unit)?) {
      // A busy controller makes the request a silent no-op: the callback is never invoked.
      if (controller().isBusy()) return
      // TV hosts open the organizer directly; every host gets the result both through the
      // callback and onLandscapeOrganized.
      if (DeviceProfile.instance.isTv) {
          // The TV branch uses url and ignores context, while the other branch uses context and
          // ignores url; the non-null assertion throws NullPointerException if the host has no
          // TvFragment parent.
          getTvFragment()!!.openLandscapeOrganizer(url) { res: LandscapeOrganizerResult ->
              callback?.invoke(res)
              onLandscapeOrganized(this, res)
          }
      } else {
          val controller = getMainFragment().getLandscapeOrganizerController()
          controller.organize(MapBundles.fromMap(context)) { res: LandscapeOrganizerResult ->
              callback?.invoke(res)
              onLandscapeOrganized(this, res)
          }
      }
  }

  /**
   * The save dialog appears only when all three hold: the landscape was modified, SAF storage is
   * available and landscape storage is not yet initialized.
   */
  private fun handleLandscapeResult(res: LandscapeOrganizerResult) {
      if (
          res.isLandscapeModified &&
          StorageAccessHolder.isSafStorageAvailable()
          && !YoStorage.getLandscapeStorage().isInitialized) {
          window.showSaveLandscapeDialog()
      }
  }


  override fun onReloadRequested() {
      window.reloadLandscape()
  }

  /**
   * Lists four precipitation modes; the item's second value picks the mode, and each click edits
   * the controller's debug weather in place.
   */
  override fun showDebugWeatherDialog() {
    val context: Context = getContext()
    val factory = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = factory.inflate(LayoutConstants.listLayout, null)
    val list = view.findViewById<View>(R.id.list) as ListView
    val adapter = MenuAdapter(
      context, LayoutConstants.menuItemLayout, MenuConstants.menuTheme,
      arrayOf(
        SimpleMenuItem("default", "default"),
        SimpleMenuItem("light", "light"),
        SimpleMenuItem("regular", "regular"),
        SimpleMenuItem("heavy", "heavy")
      )
    )
    list.setAdapter(adapter)
    list.setOnItemClickListener { _, _, position, _ ->
      val i = list.adapter.getItem(position) as SimpleMenuItem
      val weatherMode: String = i.second
      val weatherController = controller().getModel().getLocationData().weatherController
      val debugWeather: MomentWeather =
          weatherController.getDebugWeather() ?: throw IllegalStateException("Required value was null.")
      val precipitation = debugWeather.sky.precipitation
      // "default" marks precipitation as not provided; any other choice clears the error, defaults
      // a missing mode to "snow" and uses the label ("light", "regular", "heavy") as intensity.
      if ("default" == weatherMode) {
        precipitation.error = "notProvided"
      } else {
        precipitation.error = null
        if (precipitation.mode == null) {
          precipitation.mode = "snow"
        }
        precipitation.intensity = weatherMode
      }
      // Invalidation is queued on the controller's task queue instead of being run from the click
      // handler.
      getTaskQueue().enqueue { weatherController.invalidate() }
    }

    val builder = AlertDialog.Builder(context)
    builder.setView(view)
    builder.create().show()
  }

  override fun openRadar() {
      getMainFragment().openRadarActivity2()
  }

  override fun openFiveStarDialog() {
      getMainFragment().getFiveStarDialogController().show()
  }

  override fun openReportWeather() {
      getMainFragment().openReportWeatherDialog()
  }

  override fun onSaleRequested() {
     // Subscription-based licenses get the generic offer dialog; all others get the sale dialog.
     if (YoModel.licenseManager.isSubscriptionPowered()) {
        val context = getMainFragment().requireContext()
        OfferHelper.showOfferDialog(context, true)
        return
     }
     showSaleDialog()
  }

  /**
   * Assumes a TV host; any other host throws NullPointerException.
   */
  override fun handleBack() {
      val rootFragment = getTvFragment()!!.getRootFragment()
      rootFragment.handleBackPress()
  }

  /**
   * Opens the overflow menu, then marks the discount sale feature as seen the first time this
   * happens while the app is free and in sale mode; later opens find it seen and mark nothing, and
   * a null feature id marks nothing.
   */
  override fun onOverflowOpened() {
      val mainFragment = getMainFragment()
      mainFragment.getOverflowMenuController().open()
      var saleOfferShown = false
      val licenseManager = YoModel.licenseManager
      val saleFeatureId = licenseManager.getDiscountSaleFeatureId()
      val isFeatureSeen = saleFeatureId != null && GeneralOptions.wasFeatureSeen(saleFeatureId)
      if (YoModel.isFree() && licenseManager.isSaleMode() && !isFeatureSeen) {
        saleOfferShown = true
      }
      if (saleOfferShown && saleFeatureId != null) {
         GeneralOptions.markFeatureSeen(saleFeatureId)
      }
  }

  override fun onRefresh() {
      // A plain MainFragment host without a TV parent runs the test controller; a TV host
      // refreshes its location; any other host does nothing.
      if (getHostFragment() is MainFragment && getTvFragment() == null) {
          getMainFragment().getTestController().run()
          return
      }
      if (getTvFragment() != null) {
          val fragment = getTvFragment()!!
          fragment.refreshLocation()
          return
      }
  }

  override fun loadLandscapePhoto(
      landscapeId: String,
      photo: PhotoContent,
      definition: PhotoContent?,
      callback: (HomeWindowBase.LoadResult, Any?) -> Unit,
  ) {
      // Reports DONE with a null value at once, without reading landscapeId, photo or definition.
      callback.invoke(HomeWindowBase.LoadResult.DONE, null)
  }

  override fun openWeatherSettingsPage() {
      getMainFragment().openWeatherSettings2()
  }

  override fun fetchFile(
      source: HomeWindowBase.LoadSource,
      format: PhotoContent.Format,
      callback: (PhotoContent) -> Unit,
  ) {
      // Request code 24 ties the listener registered below to the result of this launch, so
      // registration must happen before launch.
      val pickFileIntent = FileSourceIntents.createPickIntent()
      val requestCode = 24
      val c = getMainFragment().getActivityResultController()
      c.setResultListener(
          requestCode,
          object : EventListener<ActivityResultController.ActivityResult> {
              override fun onEvent(value: ActivityResultController.ActivityResult?) {
                  // Each missing piece (result, intent, URI or loaded bytes) returns early, so the
                  // callback is invoked only with actual file bytes.
                  val r = value ?: return
                  val data = r.intent ?: return
                  val uri = data.data ?: return
                  val bytes: ByteArray = UrlContent.loadBytes(uri) ?: return
                  callback(PhotoContent(bytes))
              }
          },
      )
      c.launch(requestCode, getHostFragment(), pickFileIntent)
  }

  override fun sendEmail(email: String, subject: String, text: String): Boolean {
      // A SENDTO intent with a mailto URI, wrapped in a chooser titled "Send mail..."; with the
      // recipient, subject and text as extras.
      val intent = Intent(Intent.ACTION_SENDTO)
      intent.setType("message/rfc822")
      intent.setData(Uri.parse("mailto:"))
      intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
      intent.putExtra(Intent.EXTRA_SUBJECT, subject)
      intent.putExtra(Intent.EXTRA_TEXT, text)
      try {
        val chooserTitle = "Send mail..."
        getHostFragment().startActivity(Intent.createChooser(intent, chooserTitle))
        return true
      } catch (ex: ActivityNotFoundException) {
        Toast.makeText(getActivity2(), "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        return false
      }
  }

  override fun shareMessage(title: String, message: String) {
      getMainFragment().getShareController().shareMessage(title, message)
  }

  companion object {
    /**
     * Forwards to the private handleLandscapeResult for the given window; both organizer callbacks
     * in requestLandscape reach it after the caller's callback has run.
     */
    private fun onLandscapeOrganized(appWindow: AppWindow, res: LandscapeOrganizerResult) {
        appWindow.handleLandscapeResult(res)
    }
  }

}
