package app.badges

import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import app.tablet.AppPhoneScreen
import androidx.appcompat.app.AlertDialog
import guides.EasterEggGuide
import app.pelsalix.LanternFlame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point2
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import time.TimeUtils
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import java.util.Calendar
import java.util.TimeZone

/** The egg hunt: its push message invites to it, joining shows the egg badge on the HUD with the eggs missing, its tap an idea, and an egg found in the village counts down. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class PelsaLixBadgeTest {
    @After
    fun tearDown() {
        TimeUtils.setGmtCorrectionMinutes(0)
        AppStart.reset()
        YoModel.pelsaLix.isEnabled = false
    }

    @Test
    fun eggHuntPushInvitesAndJoiningShowsTheEggBadge() {
        // the push notification's tap: the main screen with the message's origin and id
        val push = Intent(Intent.ACTION_MAIN).putExtra("origin", "firebase-notification").putExtra("id", "easterPelsaLix")
        val main = AppStart.untilReady(AppStart.launchMain(push).setup().get())
        AppStart.host.run(0.5)
        assertTrue(main.win.getGuideController().getCurrentGuide() is EasterEggGuide)
        val invitation = MainMenu.dialogs().last() as AlertDialog
        invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.host.run(0.5)
        assertTrue(YoModel.pelsaLix.isEnabled)
        var stage = AppStart.host.stageTrees()
        assertTrue("no egg badge:\n$stage", stage.contains("BadgeContainer") && stage.contains("PelsaLixBadge"))

        // the hunt's 15 eggs are all missing; the badge stands whole on the stage
        // (once the first-run tutorial has shown, the HUD is offered)
        runMainLooperUntil("tutorial") { AppStart.host.run(0.5); GeneralOptions.isTutorialComplete() }
        AppStart.host.run(1.0)
        stage = AppStart.host.stageTrees()
        assertTrue("no count:\n$stage", stage.contains("text=\"15\""))
        val badge = (main.win.uiController.stageController as AppPhoneScreen).badgeContainer().children.single { it is PelsaLixBadge } as PelsaLixBadge
        val bottomRight = badge.localToGlobal(Point2(badge.width, badge.height))
        assertTrue("badge off the stage at $bottomRight:\n$stage", bottomRight.y <= badge.requireStage().height)

        // a tap on the badge gives the idea where to look (the village holds eggs)
        val surface = main.win.getRoot().getSurface()
        fun tap(p: Point2) {
            val down = SystemClock.uptimeMillis()
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
            AppStart.host.run(0.05)
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
        }
        tap(badge.localToGlobal(Point2(badge.width / 2, badge.height / 2)))
        runMainLooperUntil("idea") { AppStart.host.run(0.1); MainMenu.dialogs().size > 0 && MainMenu.dialogs().last() != invitation }
        val idea = MainMenu.dialogs().last() as AlertDialog
        assertEquals("Idea", idea.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        idea.dismiss()

        // the village's lanterns hold its eggs: one tapped is found, and the badge counts it
        fun flames(o: DisplayObject): List<LanternFlame> =
            if (o is LanternFlame) listOf(o) else (o as? DisplayContainer)?.getChildren()?.flatMap { flames(it) } ?: emptyList()
        runMainLooperUntil("village eggs") { AppStart.host.run(0.5); flames(badge.requireStage()).count { it.isVisible } == 10 }
        val flame = flames(badge.requireStage()).last()
        val hit = flame.hitRect!!
        // the egg's touch area lies on the screen
        val corners = listOf(flame.localToGlobal(Point2(hit.x, hit.y)), flame.localToGlobal(Point2(hit.x + hit.width, hit.y + hit.height)))
        val screen = badge.requireStage()
        assertTrue("egg off the screen at $corners:\n$stage", corners.all { it.x in 0f..screen.width.toFloat() && it.y in 0f..screen.height.toFloat() })
        tap(flame.localToGlobal(Point2(hit.x + hit.width / 2, hit.y + hit.height / 2)))
        runMainLooperUntil("egg found") { AppStart.host.run(0.1); flame.egg.isFound }
        AppStart.host.run(0.5)
        stage = AppStart.host.stageTrees()
        assertTrue("no count 14:\n$stage", stage.contains("text=\"14\""))
    }

    @Test
    fun holidayBadgeComesWhenTheDayEntersTheHolidayWeek() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val screen = main.win.uiController.stageController as AppPhoneScreen
        runMainLooperUntil("badges") { AppStart.host.run(0.5); screen.badgeContainer().parent != null }
        val momentModel = main.win.getModel().getMomentModel()
        // the clock moves to midsummer (no badge), then to December 31, within the week after both
        // holiday dates (the badge is shown); the live moment's minute tick updates the badge
        val year = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.YEAR)
        for ((month, day) in listOf(6 to 15, 12 to 31)) {
            main.win.glThreadController.post {
                val now = TimeUtils.getLocalTimeAt(momentModel.moment.getTimeZone())
                TimeUtils.setGmtCorrectionMinutes(TimeUtils.getGmtCorrectionMinutes() + ((TimeUtils.makeTime(year, month, day, 12) - now) / 60000).toInt())
                momentModel.moment.tick()
            }
            AppStart.host.run(0.1)
            assertEquals(month == 12, screen.badgeContainer().children.any { it is HolidayBadge })
        }
    }
}
