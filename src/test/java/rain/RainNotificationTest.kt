/*
 * Opens the app and stores Singapore's location info, then makes it the fixed home and closes the
 * app. It advances the main looper an hour so the hourly check runs, then waits for the "Rain in
 * the morning" notification. Its content intent must carry the rain_notification category and
 * target MainActivity, and launching the app with it must reach the ready state.
 */
package rain

import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.HostApp
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import java.time.Duration

/** The hourly background check: a home forecast with morning rain (Singapore's) posts the rain alert, whose tap opens the app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class RainNotificationTest {
    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun morningRainAtHomeIsNotified() {
        val activity = AppStart.launchMain().setup().get()
        AppStart.untilReady(activity)
        // The location is put into the collection before its id is set as home, so the home id
        // names a stored location.
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"gn:1880252","name":"Singapore",
            "latitude":"1.29","longitude":"103.85","e_time_zone":"07:00"}}"""))
        YoModel.locationManager.fixedHomeId = "gn:1880252"
        AppStart.closeAll()
        // idleFor moves the looper's clock forward an hour, running what is scheduled within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        runMainLooperUntil("rain notified") {
            nm.allNotifications.any { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) == "Rain in the morning" }
        }
        // single fails unless exactly one notification has this title.
        val tap = shadowOf(nm.allNotifications.single { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) == "Rain in the morning" }.contentIntent).savedIntent
        assertTrue(tap.toString(), tap.hasCategory("rain_notification") && tap.component?.className == "yo.activity.MainActivity")
        AppStart.untilReady(AppStart.launchMain(tap).setup().get())
    }
}
