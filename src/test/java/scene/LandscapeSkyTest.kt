package scene

import android.content.Intent
import app.sky.MoonBox
import app.sky.SunBox
import app.sky.planes.PlaneBox
import app.sky.planes.PlaneBoxLayout
import clouds.CloudLayer
import clouds.OvercastLayer
import clouds.TextureLayer
import landscape.lightening.LighteningBolt
import landscape.lightening.LighteningBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import server.LocalServer
import sky.star.NightSky
import sky.star.StarSheetRenderer
import skyview.Sky
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import time.TimeUtils
import java.util.concurrent.TimeUnit
import yo.host.YoWindowApplication
import yo.lib.mp.model.location.moment.MomentAstro

/**
 * The sky of the main screen's landscape (the scene's sky) shows its parts in their weather and
 * time: a place and hour chosen by the open intent, whose weather the server's stand-in works out
 * (at 165 degrees east clouds cover 95% of the sky and the rain before dawn is heavy, with thunder;
 * at 165 degrees west they cover 4%, at 0 degrees half the sky).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.NativeGl::class], instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class LandscapeSkyTest {
    @After
    fun tearDown() = AppStart.reset()

    /** Opens the place at the equator and [lon] at the next [hour] o'clock of its time (or at [utc]); gives its sky. */
    private fun skyAt(lon: Double, hour: Int, utc: Long? = null): Sky {
        val id = LocalServer.idOf(0.0, lon)!!
        // the place's time zone is an hour for each 15 degrees (LocalServer.timeZoneOf)
        val zone = Math.round(lon / 15.0) * 3_600_000L
        val now = System.currentTimeMillis() + zone
        var local = Math.floorDiv(now, 86_400_000L) * 86_400_000L + hour * 3_600_000L
        while (local < now + 7_200_000L) local += 86_400_000L
        if (utc != null) local = utc + zone
        val intent = Intent("open").putExtra("locationId", id).putExtra("time", TimeUtils.formatTime(local))
        val main = AppStart.untilReady(AppStart.launchMain(intent).setup().get())
        val location = main.win.getModel().getLocation()
        runMainLooperUntil("the place's weather and forecast") { AppStart.host.run(0.2); location.id == id && !main.win.getModel().getLocationData().weather.temperature.value.isNaN() && location.weather.forecast.record != null }
        val screen = main.win.uiController.stageController as landscape.LandscapeScreen
        fun sky() = screen.sessionNest().landscape.requireModel().scene.getSky()
        runMainLooperUntil("the sky on the stage") { AppStart.host.run(0.2); sky().stage != null && sky().context.getWeather().sky.cover.isFinite() }
        AppStart.host.run(0.5)
        return sky()
    }

    /** Live, the sky follows the clock as the minutes pass; a picked time stays where it was put. */
    @Test
    fun theLiveSkyFollowsTheClockAndAPickedTimeStays() {
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val screen = main.win.uiController.stageController as landscape.LandscapeScreen
        fun context() = screen.sessionNest().landscape.requireModel().scene.getSky().context
        runMainLooperUntil("the sky on the stage") { AppStart.host.run(0.2); context().sky.time > 0L }
        /** A minute on the main thread's clock; gives the wall clock's time at its start. */
        fun aMinute(): Long {
            Thread.sleep(10)
            val start = System.currentTimeMillis()
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
            AppStart.host.run(0.1)
            return start
        }
        val start = aMinute()
        assertTrue("the sky stays at ${context().sky.time}, the clock was at $start", context().sky.time >= start)
        val controller = main.win.getModel().getMomentModel().momentController
        controller.instantLocalTimeMs -= 3_600_000L
        AppStart.host.run(0.5)
        val picked = context().sky.time
        aMinute()
        assertEquals(picked, context().sky.time)
    }

    /** A closed main screen's moment model stops: disabled, a minute brings it no change. */
    @Test
    fun aClosedMainScreensMomentStops() {
        val controller = AppStart.launchMain().setup()
        val model = AppStart.untilReady(controller.get()).win.getModel().getMomentModel()
        var changes = 0
        model.onChange.add(rs.lib.mp.event.EventListener<Any?> { changes++ })
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        assertEquals(false to 0, model.isEnabled() to changes)
    }

    @Test
    fun starsShowAtNight() {
        val night = skyAt(165.0, 4).children.filterIsInstance<NightSky>().single()
        runMainLooperUntil("stars") { AppStart.host.run(0.2); night.children.filterIsInstance<StarSheetRenderer>().single().isVisible && night.getStars().isVisible }
    }

    @Test
    fun overcastDeckCoversACloudySky() {
        val layer = skyAt(165.0, 4).children.filterIsInstance<OvercastLayer>().single()
        val deck = layer.children.filterIsInstance<TextureLayer>().single()
        runMainLooperUntil("the overcast deck") { AppStart.host.run(0.2); deck.visible && deck.bottomAlpha > 0.5f }
    }

    @Test
    fun lightningFlashesInAThunderstorm() {
        val sky = skyAt(165.0, 4)
        runMainLooperUntil("a thunderstorm") { AppStart.host.run(0.2); sky.context.getWeather().sky.thunderstorm.have() }
        val box = sky.children.filterIsInstance<LighteningBox>().single()
        runMainLooperUntil("a bolt flashes", 20_000) { AppStart.host.run(0.016); box.children.any { it is LighteningBolt } }
        assertTrue(box.hasAtlas())
    }

    @Test
    fun sunShowsByDay() {
        val sky = skyAt(-165.0, 12)
        val sun = sky.children.filterIsInstance<SunBox>().single().getSun()
        runMainLooperUntil("the sun") { AppStart.host.run(0.2); sun.visible && sun.y < sky.height }
    }

    @Test
    fun planesFlyInTheLowerSkyWhenItIsClear() {
        val sky = skyAt(-165.0, 12)
        val box = sky.children.filterIsInstance<PlaneBoxLayout>().single().getChildAt(0) as PlaneBox
        runMainLooperUntil("a clear sky") { AppStart.host.run(0.2); !sky.model.isCovered() }
        // the box is laid out at the frame after the sky's size changes (the parallax moves the horizon)
        (box.parent as PlaneBoxLayout).validate()
        assertEquals(sky.height * 0.8f, box.y, 0.01f)
        assertEquals(sky.width, box.width, 0.01f)
        assertTrue(box.isPlay())
    }

    @Test
    fun cloudsShowOnACloudyDay() {
        val sky = skyAt(0.0, 12)
        assertEquals("mostlyCloudy", sky.context.getWeather().sky.clouds)
        val layer = sky.children.filterIsInstance<CloudLayer>().single()
        val row = layer.children.single() as DisplayContainer
        assertTrue(row.visible && row.children.isNotEmpty())
        assertTrue(row.children.all { it.y < sky.height })
    }

    @Test
    fun moonShowsItsPhaseOnAClearNight() {
        // the first hour to come when the moon, neither new nor full, stands high in a dark sky
        val astro = MomentAstro()
        val state = astro.getSunMoonState()
        val start = (System.currentTimeMillis() / 3_600_000L + 3) * 3_600_000L
        val time = generateSequence(start) { it + 3_600_000L }.first {
            astro.update(0.0, -165.0, it)
            state.sun.elevation < -18.0 && state.moon.elevation in 30.0..40.0 && state.moonPhase in 0.3..0.8
        }
        val sky = skyAt(-165.0, 0, time)
        val moon = sky.children.filterIsInstance<MoonBox>().single().getMoon()
        assertTrue(moon.visible && moon.stage != null)
        assertTrue(moon.y in 0f..sky.height)
        val shadow = moon.getChildByName("shadow") as MovieClip
        assertTrue(shadow.visible)
        assertEquals(((1 - state.moonPhase) * 17).toInt() - 1, shadow.currentFrame)
    }
}
