package weather

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.LocalServer
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

/** The finished weather loads go through the model's response monitor once the program has started. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class WeatherResponseTest {
    @After
    fun tearDown() = AppStart.reset()

    /**
     * The home's weather comes with the server's digest of Oxford, which differs from the stored one: its info is
     * downloaded again, Oxford still, and the main screen's moment takes its time zone.
     */
    @Test
    fun changedLocationDigestDownloadsTheLocationInfoAgain() {
        // the weather an earlier test loaded (the cache's memory outlives it)
        WeatherManager.getCache().clearMemory()
        val main = AppStart.untilReady(AppStart.launchMain().setup().get())
        val expected = LocalServer.locationDigest("gn:2640729", 51.75, -1.26)
        runMainLooperUntil("Oxford's info downloaded again") {
            AppStart.host.run(0.2)
            LocationInfoCollection.get("gn:2640729").serverInfo.digest == expected
        }
        val info = LocationInfoCollection.get("gn:2640729")
        assertEquals("Oxford", info.name)
        assertEquals(0f, info.timeZone)
        val moment = main.win.getModel().getMomentModel().moment
        runMainLooperUntil("the moment in Oxford's time zone (${moment.timeZone})") { AppStart.host.run(0.2); moment.timeZone == info.timeZone }
    }
}
