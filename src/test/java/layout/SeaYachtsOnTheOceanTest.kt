package layout

import astro.EarthPosition
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LandscapeStage
import time.TimeUtils
import yo.lib.mp.model.weather.MomentWeather

/**
 * The ocean as the program shows it (its sprites from the app data server's stand-in) at a
 * warm place by day, lat 10, lon -10 on 15 July 2024 at 12:00 UTC with 24 °C: its sea's yachts
 * set out with it, their picture "Yaht" taken from the ocean's sprites, and minutes later they all
 * still sail in sight.
 */
@RunWith(RobolectricTestRunner::class)
class SeaYachtsOnTheOceanTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val scene = LandscapeStage()

    @After
    fun tearDown() = scene.close()

    @Test
    fun theSeasYachtsSailOnTheOceanAtAWarmPlaceByDay() {
        scene.serveLondon(folder.root.path)
        val noon = TimeUtils.makeTime(2024, 7, 15, 12)
        scene.context.setPlace(EarthPosition(10.0, -10.0))
        scene.context.model.moment.setTimeMs(noon)
        scene.context.setTime(noon)
        scene.context.setWeather(MomentWeather().also { it.temperature.setValue(24f) })
        scene.context.apply()
        val sea = scene.show("com.yowindow.ocean").requireModel().rootPart.children.first { it is Sea } as Sea
        fun boats() = sea.yachtLayers.flatMap { it.children }.map { it as Boat }
        assertTrue(boats().isNotEmpty())
        scene.seconds(180)
        assertTrue(boats().isNotEmpty())
        assertTrue(boats().all { it.picture.isVisible })
    }
}
