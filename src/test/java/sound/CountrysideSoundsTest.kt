package sound

import app.landscape3.SummerLandscape
import audio.Metrics
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import random.Random2
import start.ProgramStart
import testing.AppStart
import testing.MainMenu
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import kotlin.random.Random

/** The Experiment's countryside sounds: while it plays, a dog barks now and then. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class CountrysideSoundsTest {
    @After
    fun tearDown() {
        Random2.generator = Random.Default
        AppStart.reset()
    }

    @Test
    fun aDogBarksInTheExperiment() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        AppStart.host.run(0.5)
        // the chances come out low (the first bark waits under 4 s, not up to 60 s of the GL side's wall-clock time)
        Random2.generator = object : Random() { override fun nextBits(bitCount: Int) = Random.Default.nextBits(bitCount) ushr 4 }
        MainMenu.previewLandscape(main, "Experiment")
        val screen = main.win.uiController.stageController as landscape.LandscapeScreen
        runMainLooperUntil("the Experiment") { AppStart.host.run(0.2); screen.sessionNest().landscape is SummerLandscape }
        // the sounds the landscape's player has loaded, each on its first play
        val played = Metrics::class.java.getDeclaredField("soundIds").apply { isAccessible = true }
            .get(screen.sessionNest().landscape.context.metrics) as Map<*, *>
        runMainLooperUntil("a dog's bark") { AppStart.host.run(0.2); played.keys.any { "$it".startsWith("yolib/dog-") } }
    }
}
