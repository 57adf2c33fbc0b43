package yo.widget.clock

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The clock widget's configuration screen: opened for a widget it waits for OK, which places the widget; without one it closes. */
@RunWith(RobolectricTestRunner::class)
class ClockWidgetConfigurationActivityTest {
    private fun open(intent: Intent) = Robolectric.buildActivity(ClockWidgetConfigurationActivity::class.java, intent).setup().get()

    @Test
    fun okPlacesTheWidget() {
        val a = open(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        assertFalse(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        val ok = a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as Button
        assertEquals("OK", ok.text.toString())
        ok.performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(7, shadowOf(a).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun withoutAWidgetItClosesCancelled() {
        val a = open(Intent())
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }
}
