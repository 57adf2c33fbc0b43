/*
 * Shows the overflow menu's surprise list and routes a picked item by id: two ids launch an
 * external link, football opens its own screen, and any other id starts a surprise on the home
 * screen. The dialog and adapter are built on the first show and reused, so later shows only
 * refresh the adapter. The adapter and the click callback both keep the first call's item list.
 */
package app.main

import analytics.Analytics
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import config.AppConfig
import core.Logger
import app.menu.OverflowMenuItem
import menu.SurpriseListModel

class SurpriseMenuController(
    private val host: OverflowMenuController
) {
    private var surpriseDialog: AlertDialog? = null
    /**
     * Assigned in the same branch that creates surpriseDialog, so it is set whenever the dialog
     * exists.
     */
    private lateinit var surpriseMenuAdapter: MenuAdapter

    private fun openRedirectLink() {
        val activity = screen.requireActivity()
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://redirect.appmetrica.yandex.com/serve/98731354010690882")
        )
        // If no app can open the link, a translated error toast is shown; other failures are only
        // logged.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, AppConfig.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // Logged whether or not the launch succeeded.
        val map = hashMapOf("name" to "fillwords_menu_item_tap")
        Analytics.logEvent("action", map)
    }

    private fun openStoreListing() {
        val activity = screen.requireActivity()
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android")
        )
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, AppConfig.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    /**
     * Both getters read through host on each access, so they follow its current view model and
     * window.
     */
    val surpriseModel: SurpriseListModel
        get() = host.viewModel.surpriseListModel

    val screen: HomeScreen
        get() = host.fragment.win

    /**
     * The event is logged for every id before dispatch; fiesta and amelie take the same path as
     * the default.
     */
    fun onSurpriseSelected(id: String) {
        val map = hashMapOf("name" to "menu_surprise")
        Analytics.logEvent("action", map)
        when (id) {
            "football" -> screen.openFootball()
            "fillwords" -> openRedirectLink()
            "snow_globus" -> openStoreListing()
            "fiesta" -> screen.startSurprise(id)
            "amelie" -> screen.startSurprise(id)
            else -> screen.startSurprise(id)
        }
    }

    fun show() {
        val list = surpriseModel.items
        val dialog = surpriseDialog
        if (dialog == null) {
            surpriseMenuAdapter = MenuAdapter(host.activity, list)
            val activity = host.activity
            val nextDialog = SurpriseDialog.showSurpriseDialog(activity, surpriseMenuAdapter) { which: Int ->
                val item = list[which] as OverflowMenuItem
                val itemId = item.id
                onSurpriseSelected(itemId)
            }
            surpriseDialog = nextDialog
            nextDialog.show()
            return
        }
        surpriseMenuAdapter.notifyDataSetChanged()
        dialog.show()
    }

    private var extras: MutableMap<Any?, Any?> = LinkedHashMap()

    /** The overflow menu's surprise button. */
    fun start() = show()
}
