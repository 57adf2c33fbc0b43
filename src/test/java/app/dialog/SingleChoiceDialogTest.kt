/*
 * Builds SingleChoiceDialog alerts on a Robolectric activity and checks them through their Android
 * views. It reads the list adapter's rows and looks up the OK button by id. It also counts the
 * handlers that fire on a row click, on OK and on cancel.
 */
package app.dialog

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.event.EventListener
import yo.app.R

/** The single-choice dialog: its rows, the chosen row, OK and cancel, and its handlers cleared once it is gone. */
@RunWith(RobolectricTestRunner::class)
class SingleChoiceDialogTest {
    /**
     * The AppCompat light theme is set on the activity before any dialog is created with it as
     * context.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get().apply {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
    }

    /**
     * Every test dialog has three choices with the third (index 2) preselected; only the flag for
     * the OK button varies.
     */
    private fun dialog(ok: Boolean) = SingleChoiceDialog().apply {
        title = "Landscape"
        choices = arrayOf("Off", "Follow", "Fixed")
        selectedIndex = 2
        showOkButton = ok
    }

    @Test
    fun rowsShowTheChoicesAndAClickReportsItsIndex() {
        val d = dialog(false)
        val clicks = ArrayList<Int>()
        d.itemClickHandler.addListener(EventListener<Any?> { clicks.add(it as Int) })
        val alert = d.createDialog(activity)
        alert.show()
        // Runs the main looper's pending work so the shown dialog's views are in place before they
        // are looked up.
        ShadowLooper.idleMainLooper()
        val list = alert.listView
        assertEquals(3, list.adapter.count)
        // Each row comes straight from the adapter with no view to reuse, so the checks read
        // freshly bound rows rather than whatever the list has laid out.
        val rows = (0..2).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("Off", "Follow", "Fixed"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals(listOf(false, false, true), rows.map { it.findViewById<RadioButton>(R.id.radio).isChecked })
        // only the second row carries the description
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), rows.map { it.findViewById<TextView>(R.id.description).visibility })
        assertEquals("Keep the landscape while moving between cities", rows[1].findViewById<TextView>(R.id.description).text.toString())
        assertNull(alert.findViewById<Button>(R.id.ok_button))
        // A click on row 0 reaches itemClickHandler with the row's index as its value, which the
        // listener above casts to Int.
        list.performItemClick(rows[0], 0, 0)
        assertEquals(listOf(0), clicks)
    }

    @Test
    fun okDispatchesWithoutClosingAndCancelEndsTheHandlers() {
        val d = dialog(true)
        var oks = 0
        var cancels = 0
        d.okClickHandler.addListener(EventListener<Any?> { oks++ })
        d.cancelHandler.addListener(EventListener<Any?> { cancels++ })
        val alert = d.createDialog(activity)
        alert.show()
        ShadowLooper.idleMainLooper()
        val ok = alert.findViewById<Button>(R.id.ok_button)!!
        assertEquals("OK", ok.text.toString())
        ok.performClick()
        assertEquals(1, oks)
        assertTrue(alert.isShowing)
        alert.cancel()
        ShadowLooper.idleMainLooper()
        assertEquals(1, cancels)
        assertFalse(alert.isShowing)
        // A click after cancel adds no OK event: the handlers no longer reach the listener once
        // the dialog is gone.
        ok.performClick()
        assertEquals(1, oks)
    }

    @Test(expected = IllegalStateException::class)
    fun noChoicesNoDialog() {
        // A dialog with no choices set fails in createDialog with IllegalStateException.
        SingleChoiceDialog().createDialog(activity)
    }
}
