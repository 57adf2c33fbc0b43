package app.main

import analytics.Analytics
import android.app.AlertDialog
import app.menu.OverflowMenuItem
import config.AppConfig

/** The surprise button of the overflow menu: a list of the surprises; one tapped starts on the window. */
class SurpriseController(private val host: OverflowMenuController) {
    private var dialog: AlertDialog? = null
    private val items = ArrayList<OverflowMenuItem>()

    fun start() {
        dialog?.let {
            it.show()
            return
        }
        items.clear()
        for (id in SURPRISES) {
            val item = OverflowMenuItem(id)
            item.title = AppConfig.get(id.replaceFirstChar { it.uppercase() })
            items.add(item)
        }
        val d = SurpriseDialog.showSurpriseDialog(host.activity, MenuAdapter(host.activity, items)) { which ->
            onSurpriseSelected(items[which].id)
        }
        dialog = d
        d.show()
    }

    private fun onSurpriseSelected(id: String) {
        Analytics.logEvent("action", hashMapOf("name" to "menu_surprise"))
        host.fragment.win.startSurprise(id)
    }

    companion object {
        val SURPRISES = arrayOf("fiesta", "amelie")
    }
}
