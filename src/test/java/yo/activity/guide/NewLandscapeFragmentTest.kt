package yo.activity.guide

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.app.R
import yo.host.YoWindowApplication

/** Job 22: the new landscapes intent opens the showcase dialog listing the server's new groups. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class NewLandscapeFragmentTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun newLandscapesIntentShowsTheNewGroupsWithTheirLandscapes() {
        val activity = AppStart.launchMain(Intent("yo.activity.ACTION_NEW_LANDSCAPES")).setup().get()
        AppStart.untilReady(activity)
        var list: RecyclerView? = null
        runMainLooperUntil("new landscapes listed") {
            AppStart.host.run(0.2)
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? NewLandscapeFragment
            list = fragment?.view?.findViewById(R.id.categories)
            (list?.adapter?.itemCount ?: 0) > 0
        }
        val categories = list!!
        assertEquals(2, categories.adapter!!.itemCount)
        categories.measure(0, 0); categories.layout(0, 0, 1000, 2000)
        val row = categories.getChildAt(0)
        assertEquals("Group 1", row.findViewById<android.widget.TextView>(R.id.title).text.toString())
        assertEquals(3, row.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
    }
}
