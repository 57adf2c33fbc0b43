/*
 * Sends an ACTION_VIEW_PERMISSION_USAGE intent for the location permission group, limited to the
 * app's own package, and checks that the package manager resolves it to
 * LocationPermissionRationaleActivity. It then builds that activity with the same intent and
 * checks its two text views and its title. Last, it finds the toolbar's navigation button as its
 * first ImageButton child and checks that clicking it finishes the activity.
 */
package yo.activity.permission

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.AppStart
import yo.app.R
import yo.host.YoWindowApplication

/** The system's permission-usage intent for the location group, resolved through the manifest, shows why and Up leaves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LocationPermissionRationaleActivityTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun systemRationaleIntentShowsWhyLocationIsUsedAndUpLeaves() {
        val app = RuntimeEnvironment.getApplication()
        // setPackage restricts resolution to this app, so another handler of the same action
        // cannot be the one resolved.
        val intent = Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_PERMISSION_GROUP_NAME, Manifest.permission_group.LOCATION)
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(LocationPermissionRationaleActivity::class.java.name, info.name)
        val a = Robolectric.buildActivity(LocationPermissionRationaleActivity::class.java, intent).setup().get()
        val title = a.findViewById<TextView>(R.id.text1)
        assertEquals("Get accurate weather forecast right for your location.", title.text.toString())
        // Only the start of text2 is compared, so the rest of that text can change without failing
        // the check.
        assertTrue(a.findViewById<TextView>(R.id.text2).text.startsWith("YoWindow accesses device location in the background"))
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals("YoWindow", a.title.toString())
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        // first throws NoSuchElementException if the toolbar has no ImageButton child.
        val up = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
        // Checked before the click so the final assertion shows that the click, not setup, made
        // the activity finish.
        assertFalse(a.isFinishing)
        up.performClick()
        assertTrue(a.isFinishing)
    }
}
