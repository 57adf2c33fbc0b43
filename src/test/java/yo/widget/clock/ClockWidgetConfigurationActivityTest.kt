package yo.widget.clock

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The clock widget's configuration screen: opened without a widget it closes (OK and the theme: yo.widget.WidgetThemeTest). */
@RunWith(RobolectricTestRunner::class)
class ClockWidgetConfigurationActivityTest {
    private fun open(intent: Intent) = Robolectric.buildActivity(ClockWidgetConfigurationActivity::class.java, intent).setup().get()

    @Test
    fun withoutAWidgetItClosesCancelled() {
        val a = open(Intent())
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }
}
