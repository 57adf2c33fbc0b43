/*
 * Runs the "new landscapes" guide, which either opens a dialog of new landscapes or goes straight
 * to a notice that introduces them. When the dialog is shown, it gets a NewLandscapeViewModel from
 * the fragment in fragment_container and subscribes to its selected item and its item list.
 * Picking a landscape, pressing Try or cancelling the dialog stores a landscape id and selection
 * flag, then starts a NoticeGuide. The notice may switch the window to the "#home" location.
 * Dismissing the dialog removes that fragment, unsubscribes and finishes the guide, and doFinish
 * cancels any open dialog and reports the outcome to the view model.
 */
package app.guide

import analytics.Analytics
import crash.CrashReporter
import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import catalog.CategoryItem
import catalog.LandscapeItem
import config.AppConfig
import core.DebugFlags
import core.Logger
import java.lang.Runnable
import app.util.Assertions
import guide.Guide
import guide.NoticeGuide
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.LocationLandscapeUtil

class NewLandscapesGuide(host: AndroidGuideController) : Guide(host) {
  /**
   * Chooses the path in launch: true opens the dialog, false shows the notice directly. JvmName
   * renames the generated setter so it does not clash with the explicit setShowWelcomeDialog
   * below.
   */
  var showWelcomeDialog = false
    @JvmName("showWelcomeDialogSet") set

  fun setShowWelcomeDialog(value: Boolean) {
    showWelcomeDialog = value
  }

  /**
   * Only used to decide whether an empty item list is reported through Assertions. Its setter is
   * renamed for the same reason as above.
   */
  var hasNewItems = false
    @JvmName("hasNewItemsSet") set

  fun setHasNewItems(value: Boolean) {
    hasNewItems = value
  }

  private var dialog: Dialog? = null
  private var tryButton: Button? = null

  /**
   * These two values are handed to the NoticeGuide in showNewLandscapesNotice.
   */
  private var hasSelection = false
  private var selectedLandscapeId: String? = null

  /**
   * Assigned only in the dialog's show listener. The checkNotNull calls in the callbacks rely on
   * the dialog having been shown first.
   */
  private var viewModel: NewLandscapeViewModel? = null

  private val landscapeListener = EventListener<LandscapeItem?> {
    onLandscapeSelected(checkNotNull(it))
  }

  /**
   * An empty list dismisses the dialog, which leads the dismiss listener to finish the guide. A
   * non-empty list reveals and enables Try, which stays disabled until items arrive.
   */
  private val newItemsListener = EventListener<List<CategoryItem>?> { it ->
    val list = checkNotNull(it)
    if (!hasNewItems) {
      Assertions.reportIf(list.isEmpty(), "No new items found")
    }
    if (list.isEmpty()) {
      checkNotNull(dialog).dismiss()
    } else {
      val button = checkNotNull(tryButton)
      button.visibility = View.VISIBLE
      button.isEnabled = true
    }
  }

  /**
   * Throws if no category in the view model's current items has the selected item's categoryId.
   */
  private fun onLandscapeSelected(item: LandscapeItem) {
    val vm = checkNotNull(viewModel)
    checkNotNull(dialog).dismiss()
    selectedLandscapeId = item.landscapeId
    val itemId = item.categoryId
    val category = vm.items.getValue()?.find {
      it.id == itemId
    }
    // Selection is true only when the matching category's id equals "newww". Items from any other
    // category give a notice without selection.
    hasSelection = checkNotNull(category).id == "newww"
    showNewLandscapesNotice()
  }

  /**
   * Shared by the Try button and dialog cancel. It always marks a selection and uses the view
   * model's first landscape id.
   */
  private fun selectAndShow() {
    val vm = checkNotNull(viewModel)
    selectedLandscapeId = vm.firstLandscapeId()
    hasSelection = true
    showNewLandscapesNotice()
  }

  private fun openNewLandscapesDialog() {
    Logger.log("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()")
    Analytics.logEvent("new_landscapes_open_intern_notif", null)
    val title = AppConfig.translate("New landscapes added")
    val mainFragment = (myHost as AndroidGuideController).mainFragment
    val inflater = LayoutInflater.from(mainFragment.requireActivity())
    val root = inflater.inflate(R.layout.new_landscapes_dialog_layout, null)
    val builder = AlertDialog.Builder(mainFragment.requireActivity())
    builder.setView(root).setTitle(title).setCancelable(true)
    val dialog = builder.create()
    val button = root.findViewById<Button>(R.id.button)
    button.isEnabled = false
    button.text = AppConfig.translate("Try")
    button.setOnClickListener { _: View? ->
      selectAndShow()
      dialog.dismiss()
    }
    tryButton = button
    // With no FragmentManager, debug builds throw. Other builds report the error and return before
    // the dismiss listener is set or the dialog is shown, so the guide neither shows anything nor
    // finishes here.
    val fragmentManager = mainFragment.fragmentManager
    if (fragmentManager == null) {
      if (DebugFlags.isDebugMode) {
        throw IllegalStateException("FragmentManager null in NewLandscapesGuide")
      }
      CrashReporter.report(IllegalStateException("FragmentManager null in NewLandscapesGuide"))
      return
    }
    // When the guide is cancelled, this cleanup is skipped, including the fragment removal and the
    // finish() call.
    dialog.setOnDismissListener { _: DialogInterface? ->
      Logger.logWithTag("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=$isCancelled")
      if (isCancelled) {
        return@setOnDismissListener
      }
      val fragment = fragmentManager.findFragmentById(R.id.fragment_container)
      if (fragment != null) {
        fragmentManager.beginTransaction().remove(fragment).commit()
      }
      val vm = checkNotNull(viewModel)
      vm.selectedItem.removeListener(landscapeListener)
      vm.items.removeListener(newItemsListener)
      this.dialog = null
      finish()
    }
    // Cancelling with back or a tap outside acts like pressing Try, unless the guide is already
    // cancelled.
    dialog.setOnCancelListener { _: DialogInterface? ->
      if (isCancelled) {
        return@setOnCancelListener
      }
      selectAndShow()
    }
    dialog.setOnShowListener { _: DialogInterface? ->
      Logger.log("NewLandscapesGuide, dialog.onShow()")
      // If the activity is already destroyed, this returns before the view model is fetched, so
      // viewModel stays null.
      if (mainFragment.isActivityDestroyed()) {
        CrashReporter.report(IllegalStateException("dialog.onShow() called after parent Activity destroyed"))
        return@setOnShowListener
      }
      val m = mainFragment.requireFragmentManager()
      val fragment = m.findFragmentById(R.id.fragment_container)
      val vm = ViewModelProvider(checkNotNull(fragment)).get(NewLandscapeViewModel::class.java)
      vm.selectedItem.addListener(landscapeListener)
      vm.items.addListener(newItemsListener)
      val list  = vm.items.getValue()
      // A list that is already loaded enables Try at once. An empty list closes the dialog, except
      // in test mode.
      if (list != null) {
        checkNotNull(tryButton).isEnabled = true
        if (list.isEmpty() && !DebugFlags.isTestMode) {
          dialog.dismiss()
        }
      }
      viewModel = vm
    }
    this.dialog = dialog
    dialog.show()
  }

  private fun showNewLandscapesNotice() {
    val androidHost = myHost as AndroidGuideController
    val mainFragment = androidHost.mainFragment
    val windowController = mainFragment.win
    val model = HostApp.getInstance().model

    val manager = model.locationManager
    // The switch to "#home" is posted to the window thread. It is skipped if the guide has
    // finished by the time the runnable runs.
    if (manager.selectedId != "#home") {
      windowController.getThread().post(Runnable {
        if (isFinished) {
          return@Runnable
        }
        windowController.context("#home", true)
      })
    }
    val info = NoticeGuide(androidHost)
    info.setTitle(AppConfig.translate("New landscapes added"))
    info.setLandscapeId(selectedLandscapeId)
    info.setHasSelection(hasSelection)
    // Once the notice finishes, all landscapes are marked as notified for the fixed home location
    // and the guide finishes (where the dialog's dismiss has not finished it already).
    info.getOnFinish().subscribe(EventListener {
      LocationLandscapeUtil.markAllLandscapesNotified(manager.fixedHomeId)
      finish()
    })
    info.instant = true
    info.start()
  }

  override fun launch() {
    Logger.log("NewLandscapesGuide.launch(), this.instant=" + instant)
    Logger.log(
      "\n                log...\n                $log\n                ".trimIndent()
    )
    if (!showWelcomeDialog) {
      showNewLandscapesNotice()
      return
    }
    openNewLandscapesDialog()
  }

  /**
   * Clearing the show listener stops a dialog that has not been shown yet from subscribing after
   * finish. The view model is told whether the guide ended by cancellation.
   */
  override fun doFinish() {
    super.doFinish()
    Logger.log("NewLandscapesGuide.doFinish(), myDialog=$dialog")
    val dialog = dialog
    if (dialog != null) {
      dialog.setOnShowListener(null)
      dialog.cancel()
    }
    viewModel?.onGuideFinished(isCancelled)
  }

  override fun doStart() {
    super.doStart()
    Logger.log("NewLandscapesGuide.doStart()")
  }
}
