package street

import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/**
 * The station landscape, picked in the organizer: its street of houses and the train pulled by its locomotive on the stage;
 * once it has gone, a cargo train comes: the steam locomotive, smoking, with its cargo wagons.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class StationLandscapeTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun stationPickedInTheOrganizerShowsItsLocomotiveComingIn() {
        val main: MainFragment = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(0.5)
        MainMenu.previewLandscape(main, "Station")
        runMainLooperUntil("the station's locomotive") { AppStart.host.run(0.2); AppStart.host.stageTrees().contains("Locomotive2") }
        val stage = AppStart.host.stageTrees()
        // the street's houses and the terminal behind the rails
        assertTrue(stage, stage.contains("name=house3") && stage.contains("name=terminal"))
        // the train runs in from the left towards the terminal
        fun trainX() = Regex("PassengerTrain x=(\\S+)").find(AppStart.host.stageTrees())!!.groupValues[1].toFloat()
        val x0 = trainX()
        AppStart.host.run(1.0)
        assertTrue(trainX() > x0)
        // the passenger train stops at the terminal and leaves; the next, from the right, is the steam locomotive's
        runMainLooperUntil("the cargo train", 180_000) { AppStart.host.run(1.0); AppStart.host.stageTrees().contains("CargoTrainView") }
        AppStart.host.run(2.0)
        val cargo = AppStart.host.stageTrees()
        assertTrue(cargo, Regex("\\bLocomotive\\b").containsMatchIn(cargo) && !cargo.contains("Locomotive2"))
        // its smoke, and its wagons' loads
        assertTrue(cargo, cargo.contains("name=smokePuffContainer"))
        assertTrue(cargo, listOf("container", "tank", "wood", "barrels", "ntv").any { cargo.contains("name=$it ") })
        // it stops at the terminal, lets off steam and leaves
        runMainLooperUntil("the cargo train gone", 180_000) { AppStart.host.run(1.0); !AppStart.host.stageTrees().contains("CargoTrainView") }
    }
}
