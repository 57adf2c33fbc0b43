/*
 * Builds rows straight from MenuAdapter, without launching the main screen, by handing it
 * hand-made OverflowMenuItem lists and inflating each position into a plain FrameLayout parent.
 * Checks read the view types, the texts of the title, summary and ad-mark views, the title's bold
 * style, and whether the icons resolve to drawables. One case flips a remote config value between
 * two adapter builds, and tearDown sets it back to false.
 */
package app.main

import android.app.Activity
import android.graphics.Typeface
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.menu.OverflowMenuItem
import core.ContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The overflow menu's rows: a free-edition list has the buy-unlimited row and the notification row, both marked as
 * ads; a full-edition list has only standard rows; separators carry no text.
 */
@RunWith(RobolectricTestRunner::class)
class MenuAdapterTest {
    /**
     * The context is set inside the initializer, and property initializers run in order, so it is
     * in place before parent or any adapter is built.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { ContextHolder.setContext(it.applicationContext) }
    private val parent = FrameLayout(activity)

    /**
     * type defaults to 0, the standard row, and title defaults to the id, so item("", 1) gives a
     * separator with an empty title.
     */
    private fun item(id: String, type: Int = 0, icon: String? = null, title: String = id) =
        OverflowMenuItem(id, type).also { it.title = title; it.iconName = icon }

    /**
     * Each call builds a new adapter and new views, so rows made after a config change show the
     * new value.
     */
    private fun rows(items: List<OverflowMenuItem>) = MenuAdapter(activity, items).let { a -> (0 until a.count).map { a.getView(it, null, parent) } }

    /**
     * Gives null when the row has no view with that id, as with the separator checked below.
     */
    private fun text(row: android.view.View, id: Int) = row.findViewById<TextView>(id)?.text?.toString()

    @After
    fun tearDown() = YoModel.remoteConfig.setValues(mapOf("overflow_notification_not_ad" to "false"))

    @Test
    fun freeEditionRowsMarkTheBuyAndNotificationRowsAsAds() {
        val buy = item("buy", 3, title = "Full version").also { it.isBold = true; it.summary = "No ads" }
        val items = listOf(buy, item("notification", icon = "send", title = "News"), item("", 1), item("settings", icon = "settings", title = "Settings"))
        val rows = rows(items)
        // The view types follow each item's type field: 3 for buy, 0 for the notification and
        // settings rows, and 1 for the separator.
        assertEquals(listOf(3, 0, 1, 0), items.indices.map { MenuAdapter(activity, items).getItemViewType(it) })
        assertEquals("Full version", text(rows[0], R.id.title))
        assertEquals("No ads", text(rows[0], R.id.summary))
        assertEquals(Typeface.BOLD, rows[0].findViewById<TextView>(R.id.title).typeface.style)
        assertEquals("Ad", text(rows[0], R.id.ad_mark))
        assertEquals("Ad", text(rows[1], R.id.ad_mark))
        assertNull(text(rows[2], R.id.title))
        assertEquals("", text(rows[3], R.id.ad_mark))
        // the settings gear is tinted with the menu tint colour (ColorIds.colorRes2), the notification icon is not
        assertNotNull(rows[3].findViewById<ImageView>(R.id.icon).drawable)
        assertNotNull(rows[1].findViewById<ImageView>(R.id.icon).drawable)

        // With this flag true, only the notification row loses its mark and the buy row keeps it;
        // fresh rows are built because the earlier views keep their old text.
        YoModel.remoteConfig.setValues(mapOf("overflow_notification_not_ad" to "true"))
        assertEquals("", text(rows(items)[1], R.id.ad_mark))
        assertEquals("Ad", text(rows(items)[0], R.id.ad_mark))
    }

    @Test
    fun fullEditionRowsAreStandardWithoutAdMarks() {
        val items = listOf(item("landscape", icon = "landscape", title = "Landscapes"), item("share", icon = "share", title = "Share"))
        val rows = rows(items)
        assertEquals(listOf("Landscapes", "Share"), rows.map { text(it, R.id.title) })
        assertTrue(rows.all { text(it, R.id.ad_mark) == "" })
        assertTrue(rows.all { it.findViewById<ImageView>(R.id.icon).drawable != null })
    }
}
