/*
 * Opens the mini widget's configuration activity and edits the theme there. Tapping the
 * bright-colour icon item switches the shared widget look to a custom theme with that icon set.
 * The background colour box opens a colour picker dialog, and the colour it confirms lands in the
 * same look object.
 */
package yo.widget

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.jaredrummler.android.colorpicker.ColorPickerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.HostApp
import yo.host.YoWindowApplication

/** The configuration screen's icon items and colour boxes: the icon set and the colour picked become the widgets' look. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WidgetThemeEditorTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun iconSetAndColourPickedGoIntoTheLook() {
        // The widget id travels in the standard EXTRA_APPWIDGET_ID extra, as a launcher sends it.
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val a = Robolectric.buildActivity(yo.widget.small.MiniWidgetConfigurationActivity::class.java, intent).setup().get()
        // The editor attaches its click listeners some time after setup, and a tap before that
        // would do nothing.
        runMainLooperUntil("theme editor bound") { a.findViewById<View>(R.id.color_bright_icon_item).hasOnClickListeners() }
        a.findViewById<View>(R.id.color_bright_icon_item).performClick()
        val look = HostApp.getInstance().model.widgetContext
        // The look is checked straight after the click, so the icon item has to update it
        // synchronously.
        assertEquals(WidgetContext.ThemeType.THEME_CUSTOM, look.theme)
        assertEquals("colorBright", look.iconSet)
        a.findViewById<View>(R.id.background_color).performClick()
        runMainLooperUntil("colour picker") { a.supportFragmentManager.fragments.any { it is DialogFragment } }
        // The picker is the first DialogFragment in the fragment manager, and its dialog is an
        // AppCompat AlertDialog.
        val picker = (a.supportFragmentManager.fragments.first { it is DialogFragment } as DialogFragment).dialog as androidx.appcompat.app.AlertDialog
        picker.findViewById<ColorPickerView>(com.jaredrummler.android.colorpicker.R.id.cpv_color_picker_view)!!.setColor(0xff336699.toInt(), true)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The colour arrives asynchronously; the label's value is read once, when the wait begins.
        runMainLooperUntil("colour taken: ${look.backgroundColor}") { look.backgroundColor == 0xff336699.toInt() }
    }
}
