/*
 * Drives the main activity from the new-landscapes intent all the way to the landscape organizer
 * under Robolectric. It launches the activity and waits for AppStart.untilReady. It then polls the
 * fragment container until NewLandscapeFragment's categories list has rows, lays out that list and
 * its first row's nested list by hand so child views exist, and waits for a bitmap thumbnail.
 * Finally it clicks R.id.button as returned by MainMenu.shown, confirms the alert that follows,
 * and checks that the organizer inside MainFragment shows a selected card. AppStart.reset after
 * the test is the shared cleanup.
 */
package yo.activity.guide

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication

/** The new landscapes intent opens the showcase dialog listing the server's new groups. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class NewLandscapeFragmentTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun newLandscapesIntentShowsTheNewGroupsWithTheirLandscapes() {
        val activity = AppStart.launchMain(Intent("yo.activity.ACTION_NEW_LANDSCAPES")).setup().get()
        AppStart.untilReady(activity)
        // Declared outside the polling block because it is filled inside it, and it stays null
        // until the fragment's view exists.
        var list: RecyclerView? = null
        runMainLooperUntil("new landscapes listed") {
            AppStart.host.run(0.2)
            // The safe cast yields null while the container holds another fragment or none, so the
            // condition stays false instead of throwing.
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? NewLandscapeFragment
            list = fragment?.view?.findViewById(R.id.categories)
            (list?.adapter?.itemCount ?: 0) > 0
        }
        val categories = list!!
        assertEquals(2, categories.adapter!!.itemCount)
        // A RecyclerView creates no child views until it is measured and laid out, so without this
        // getChildAt(0) returns null. measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0.
        categories.measure(0, 0); categories.layout(0, 0, 1000, 2000)
        val row = categories.getChildAt(0)
        assertEquals("Group 1", row.findViewById<android.widget.TextView>(R.id.title).text.toString())
        assertEquals(3, row.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        // the landscapes' thumbnails are the server's pictures
        val landscapes = row.findViewById<RecyclerView>(R.id.list)
        landscapes.measure(0, 0); landscapes.layout(0, 0, 1000, 400)
        val thumbnail = landscapes.getChildAt(0).findViewById<android.widget.ImageView>(R.id.thumbnail)
        // Any drawable that is not a BitmapDrawable keeps the wait going.
        runMainLooperUntil("thumbnail shown") { AppStart.host.run(0.2); thumbnail.drawable is android.graphics.drawable.BitmapDrawable }
        // Try, then the notice's Open: the organizer lists the first new landscape, selected
        MainMenu.shown(R.id.button)!!.performClick()
        runMainLooperUntil("notice") { AppStart.host.run(0.2); MainMenu.dialogs().lastOrNull() is androidx.appcompat.app.AlertDialog }
        (MainMenu.dialogs().last() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val main = activity.fragment as app.main.MainFragment
        runMainLooperUntil("organizer") { AppStart.host.run(0.2); main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.isVisible == true }
        val organizerList = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!.requireView().findViewById<android.widget.ListView>(R.id.list)
        // getView is asked for the selected position directly, so it builds a fresh item view
        // rather than reading one of the ListView's children.
        val card = organizerList.adapter.getView(organizerList.selectedItemPosition, null, organizerList) as landscape.organizer.LandscapeItemView
        assertEquals(android.view.View.VISIBLE, card.findViewById<android.view.View>(R.id.selected).visibility)
        // The item is expected to be a String holding a number; toInt throws NumberFormatException
        // if it is not numeric, and the value must be above zero.
        assertTrue((organizerList.adapter.getItem(organizerList.selectedItemPosition) as String).toInt() > 0)
    }
}
