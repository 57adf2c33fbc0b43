/*
 * Checks that the broadcast yo.host.service.START, sent to the app's own package, starts
 * OngoingNotificationService. Notifications are enabled and the host is loaded first. Every
 * started-service record already queued is then drained, so the next record seen is the one caused
 * by the broadcast.
 */
package yo.host.service

import android.app.Application
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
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

/** The exact alarm's broadcast (yo.host.service.START) starts the ongoing notification's service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class OngoingNotificationServiceReceiverTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun startAlarmStartsTheService() {
        options.NotificationOptions.setEnabled(true)
        var loaded = false
        HostApp.getInstance().startLoading { loaded = true }
        runMainLooperUntil("host load") { loaded }
        // nextStartedService removes one queued record per call and returns null once the queue is
        // empty, so this loop empties it.
        while (shadowOf(app).nextStartedService != null) continue
        app.sendBroadcast(Intent("yo.host.service.START").setPackage(app.packageName))
        // peek leaves the record queued, so the assertion that follows can still take it.
        runMainLooperUntil("service started") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(OngoingNotificationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
