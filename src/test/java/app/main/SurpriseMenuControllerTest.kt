package app.main

import android.widget.ListView
import app.menu.OverflowMenuItem
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import yo.app.R
import yo.host.YoWindowApplication

/** The surprises: the menu's surprise icon lists them; football puts the kick-up game over the landscape. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class SurpriseMenuControllerTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun footballFromTheSurpriseListPutsTheGameOnTheStage() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        MainMenu.open(main)
        MainMenu.clickIcon(R.id.surprise)
        val dialog = MainMenu.dialogs().last()
        val list = dialog.findViewById<ListView>(R.id.list)
        val ids = (0 until list.count).map { (list.adapter.getItem(it) as OverflowMenuItem).id }
        assertTrue(ids.containsAll(listOf("football", "fiesta", "amelie")))
        list.performItemClick(null, ids.indexOf("football"), 0)
        AppStart.host.run(1.0)
        val stage = AppStart.host.stageTrees()
        assertTrue("no game on the stage:\n$stage", stage.contains("FootballGame"))
        assertFalse(dialog.isShowing)
    }
}
