package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import yo.app.R

/** The location permission rationale: its texts for the location group, none otherwise, and the up button leaving. */
@RunWith(RobolectricTestRunner::class)
class LocationPermissionRationaleActivityTest {
    private fun launch(group: String?): LocationPermissionRationaleActivity {
        val intent = Intent()
        if (group != null) intent.putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, group)
        val c: ActivityController<LocationPermissionRationaleActivity> =
            Robolectric.buildActivity(LocationPermissionRationaleActivity::class.java, intent)
        c.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return c.setup().get()
    }

    @Test
    fun locationGroupShowsWhyAndUpLeaves() {
        val a = launch(Manifest.permission_group.LOCATION)
        val title = a.findViewById<TextView>(R.id.text1)
        val message = a.findViewById<TextView>(R.id.text2)
        assertEquals("Get accurate weather forecast right for your location.", title.text.toString())
        assertTrue(message.text.startsWith("YoWindow accesses device location in the background"))
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals("YoWindow", a.title.toString())
        assertFalse(a.isFinishing)
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        val up = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }
        up.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun otherOrNoGroupShowsNoText() {
        val other = launch(Manifest.permission_group.CAMERA)
        assertEquals(View.GONE, other.findViewById<TextView>(R.id.text1).visibility)
        assertEquals(View.GONE, other.findViewById<TextView>(R.id.text2).visibility)
        val none = launch(null)
        assertEquals("YoWindow", none.title.toString())
        assertEquals("", none.findViewById<TextView>(R.id.text1).text.toString())
    }
}
