package yo.wallpaper

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/** The live wallpaper's engine, as the home screen runs it (ProgramStart plays the system and GL host). */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class,
    shadows = [ProgramStart.GlDriver::class, ProgramStart.WallpaperHost::class, ProgramStart.NativeGl::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative"],
)
class WallpaperTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun engineShowsTheHomeLandscapeStopsItWhenHiddenAndIsDisposed() {
        val host = AppStart.host
        // the wallpaper starts the process: its engine waits for the host's load
        host.launch("yo.wallpaper.Wallpaper", Intent(), 1.0)
        val engine = host.wallpaperEngines.single()
        runMainLooperUntil("the home location's landscape on the wallpaper") { host.run(0.2); host.stageTrees().contains("VillageLandscape") }
        // the panel shows the home's weather (temperature) and its sunrise
        runMainLooperUntil("the home's weather on the wallpaper's panel") {
            host.run(0.2)
            val tree = host.stageTrees()
            Regex("text=\"-?\\d+°").containsMatchIn(tree) && Regex("name=\\[sunrise\\][^\n]*text=\"\\d").containsMatchIn(tree)
        }
        val landscape = engine.getMainView().content.landscape.getView()
        assertTrue(landscape.isPlay())
        engine.onVisibilityChanged(false)
        host.run(0.1)
        assertFalse(landscape.isPlay())
        engine.onDestroy()
        host.run(0.1)
        assertTrue(engine.surfaceView.renderer.isDisposed)
    }
}
