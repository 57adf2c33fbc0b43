package layout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Sprite
import testing.HouseLandscape
import yo.lib.mp.model.weather.MomentWeather

/**
 * The sea's yachts keep the sun's hours: in London on 21 June 2024 the sun rises at 03:43 UTC and
 * sets at 20:21 UTC. At 18 °C there are round(1 + (18 - 1) * 6 / 29) = round(4.52) = 5 of them.
 */
@RunWith(RobolectricTestRunner::class)
class YachtSpawnerTest {
    @Test
    fun yachtsSetOutAtSunriseSpreadAlongTheirRoadsAndAreGoneAfterSunset() {
        val sea = Sea("sea")
        val scene = HouseLandscape(sea)
        scene.landscape.addChild(Sprite(null).also { it.name = "Yaht"; it.setSize(30f, 20f) })
        scene.context.setWeather(MomentWeather().also {
            it.wind.speed.setValue(10f)
            it.temperature.setValue(18f)
        })
        scene.setHour(2)
        scene.start()
        val spawner = sea.children.single() as YachtSpawner
        fun boats() = sea.yachtLayers.sumOf { it.children.size }

        assertEquals(0, spawner.children.size)
        scene.setHour(3, 41)
        assertEquals(0, spawner.children.size)
        scene.setHour(3, 43)
        assertEquals(5, spawner.children.size)
        assertEquals(5, boats())
        // they are spread along their roads, not lined up at the start
        val scale = spawner.vectorScale
        val xs = spawner.children.map { (it as Yacht).getBoat().x }
        assertTrue(xs.toString(), xs.all { it >= -200f * scale && it <= 1300f * scale })
        assertTrue(xs.toString(), xs.toSet().size == 5)

        // the same yachts sail on through the day
        val morning = ArrayList(spawner.children)
        scene.setHour(20, 19)
        assertEquals(morning, spawner.children)
        scene.setHour(20, 23)
        assertEquals(0, spawner.children.size)
        assertEquals(0, boats())
    }
}
