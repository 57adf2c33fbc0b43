/*
 * Builds a single-choice AlertDialog from choices, with selectedIndex pre-checked, and reports
 * actions through signals: item taps with their index, the optional OK button and cancel.
 * Properties must be set before createDialog. Dismissing the dialog clears all three signals, so
 * listeners must be added again for each new dialog.
 */
package app.dialog

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import rs.lib.mp.event.Signal
import config.AppConfig
import rows.ListRow
import app.resources.MenuIds
import thumb.ItemIds
import thumb.LayoutIds

class SingleChoiceDialog {
    var title = "[Title]"
    var choices = emptyArray<CharSequence>()
    var selectedIndex = 0
    var showOkButton = false
    val okClickHandler: Signal<Unit> = Signal()
    val cancelHandler: Signal<Unit> = Signal()
    val itemClickHandler: Signal<Int> = Signal<Int>()

    /**
     * Each row's id is its index as a string. The row at index 1 always gets a fixed translated
     * description.
     */
    private fun buildItems(): List<ListRow> {
        val list = ArrayList<ListRow>()
        val f = selectedIndex
        val n = choices.size
        for (i in 0..<n) {
            val choice = choices[i]
            val item = ListRow(i.toString(), choice.toString())
            list.add(item)
            if (i == 1) {
                item.description = AppConfig.translate("Keep the landscape while moving between cities")
            }
            item.selected = i == f
        }
        return list
    }

    fun createDialog(activity: Activity): AlertDialog {
        // An empty choices array makes createDialog throw.
        if (choices.isEmpty()) throw IllegalStateException("Check failed.")
        val b = AlertDialog.Builder(activity)
        b.setTitle(title)
        val items = buildItems()
        val a = ChoiceListAdapter(
            activity,
            MenuIds.choiceItem, items
        )
        // The custom layout with its OK button is used only when showOkButton is set.
        if (showOkButton) {
            val dialogLayout = activity.layoutInflater.inflate(LayoutIds.choiceDialog, null)
            b.setView(dialogLayout)
            val buttonOk: Button = dialogLayout.findViewById(ItemIds.okButton)
            buttonOk.text =AppConfig.translate("OK")
            buttonOk.setOnClickListener {
                okClickHandler.dispatch()
            }
        }
        // A tap only dispatches the index. The adapter's selection is not changed here, so
        // handlers decide what happens next.
        b.setSingleChoiceItems(a, selectedIndex) { _: DialogInterface?, index: Int ->
            itemClickHandler.dispatch(index)
        }
        val d = b.create()
        d.setOnCancelListener {
            cancelHandler.dispatch()
        }
        // Clearing on dismiss drops listeners that were attached for this dialog.
        d.setOnDismissListener {
            clearCallbacks()
        }
        return d
    }

    fun clearCallbacks() {
        okClickHandler.clear()
        cancelHandler.clear()
        itemClickHandler.clear()
    }
}
