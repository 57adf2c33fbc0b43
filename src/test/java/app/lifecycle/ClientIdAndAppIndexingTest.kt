/*
 * Launches the main screen and waits until it is ready, then checks three start-time effects: a
 * non-empty client id in GeneralSettings, an app-index document whose key ends in "/weather.php",
 * and user actions that are running while the screen is up and gone once every screen is closed.
 */
package app.lifecycle

import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.GeneralSettings

/** Housekeeping at the start: the host stores a client id, the main screen indexes the weather page while it is shown. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class ClientIdAndAppIndexingTest {
    /**
     * AppStart's state is shared by all tests, so it is reset after each one.
     */
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun startStoresClientIdAndIndexesTheWeatherPage() {
        AppStart.untilReady(AppStart.launchMain().setup().get())
        assertTrue(GeneralSettings.clientId.isNotEmpty())
        val app = RuntimeEnvironment.getApplication()
        val index = FirebaseAppIndex.getInstance(app).documents.keys
        // Any key ending in "/weather.php" passes; the key set is the failure message, so a miss
        // shows what was indexed.
        assertTrue(index.toString(), index.any { it!!.endsWith("/weather.php") })
        // This collection is held before closing and read again after closeAll, so it has to show
        // actions ending.
        val actions = FirebaseUserActions.getInstance(app).running
        assertTrue(actions.isNotEmpty())
        AppStart.closeAll()
        assertTrue(actions.isEmpty())
    }
}
