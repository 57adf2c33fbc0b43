/*
 * Builds an AlertDialog that lists the adapter's items under the translated "Surprises" title, and
 * returns it without showing it. Tapping a row dismisses the dialog, then passes the row position
 * to the callback.
 */
package app.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ListView
import config.AppConfig
import yo.app.R

object SurpriseDialog {

    @JvmStatic
    fun showSurpriseDialog(activity: Activity, adapter: MenuAdapter, callback: (Int) -> Unit): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val surpriseDialogView = inflater.inflate(R.layout.surprise_list_layout, null)
        val listView = surpriseDialogView.findViewById<ListView>(R.id.list)
        listView.adapter = adapter

        val surpriseDialogBuilder = AlertDialog.Builder(activity)
        surpriseDialogBuilder.setTitle(AppConfig.translate("Surprises"))
        surpriseDialogBuilder.setView(surpriseDialogView)
        val dialog = surpriseDialogBuilder.create()
        // The click listener is set after create() because it needs the dialog to dismiss.
        listView.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            callback(position)
        }
        return dialog
    }
}
