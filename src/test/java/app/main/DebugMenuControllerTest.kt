/*
 * The main screen is made ready first, then an About activity is built and its JavaApi calls
 * enableDebug; after a short host run, debug mode is on and About is finishing. The "test" menu
 * item must put a TestFragment in its container. The "debug" item opens a dialog list of
 * SimpleMenuItem rows; the "yoServer" row is clicked, and a name typed into its dialog's only
 * EditText is confirmed.
 */
package app.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.ListView
import app.testui.TestFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import ui.SimpleMenuItem
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.options.AboutActivity
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.YoServer

/**
 * Debug: About's hidden switch (its page calls enableDebug) adds Test and Debug to the menu; Test shows the test
 * panel, Debug's server item saves the server typed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class DebugMenuControllerTest {
    @After
    fun tearDown() {
        AppStart.reset()
        DebugOptions.isDebugMode = false
        DebugOptions.yoServerName = null
        YoServer.setServerName("android1")
    }

    @Test
    fun aboutsSwitchOpensTheTestPanelAndTheDebugMenuWhoseServerIsSaved() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.JavaApi(about).enableDebug()
        // The host runs for 0.2 before the assertion, so the switch's effects are in place when
        // they are checked.
        AppStart.host.run(0.2)
        assertTrue(DebugOptions.isDebugMode && about.isFinishing)

        MainMenu.click(main, "test")
        assertTrue(main.childFragmentManager.findFragmentById(R.id.test_fragment_container) is TestFragment)

        MainMenu.click(main, "debug")
        val list = MainMenu.dialogs().last().findViewById<ListView>(R.id.list)
        // no TV holds this main screen: the TV's legacy organizer is not offered
        assertTrue((0 until list.count).none { (list.adapter.getItem(it) as SimpleMenuItem).id == "oldLandscapeOrganizer" })
        // Rows are found by their SimpleMenuItem id, not by position, so menu order does not
        // matter.
        val row = (0 until list.count).first { (list.adapter.getItem(it) as SimpleMenuItem).id == "yoServer" }
        // performItemClick needs a row view; the adapter builds one for that row.
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        // The server dialog opened by the click is the newest dialog, so it is taken as the last
        // one.
        val server = MainMenu.dialogs().last() as AlertDialog
        MainMenu.views(server.window!!.decorView).filterIsInstance<EditText>().single().setText("android2")
        server.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.host.run(0.2)
        // Both the saved debug option and YoServer's current name must now equal the typed text.
        assertEquals("android2", DebugOptions.yoServerName)
        assertEquals("android2", YoServer.getServerName())
    }
}
