/*
 * Opens the app and picks out the intent that started OngoingNotificationService, then builds that
 * service with Robolectric and runs its start command. It waits on the main looper until the
 * latest notification has more than one action, then sends the second action's PendingIntent.
 * After that it checks two things: the notification's sub text is the item's time as the program's
 * formatter writes it, and its title begins with the rest of the item's title.
 */
package notification

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import timeformat.DateFormatProvider
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication
import yo.host.service.OngoingNotificationService

/** The temperature in the status bar: the app open starts its service, whose notification has forecast items. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class OngoingTemperatureNotificationTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppStart.reset()

    @Test
    fun appOpenPostsTheNotificationWhoseItemSelectsItsTime() {
        AppStart.untilReady(AppStart.launchMain().setup().get())
        // Drains the queue of started services until one matches; an empty queue ends the
        // sequence, leaving started null and failing the !! below.
        val started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull {
            it.component?.className == OngoingNotificationService::class.java.name
        }
        val service = Robolectric.buildService(OngoingNotificationService::class.java, started!!).create().startCommand(0, 1)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun posted() = shadowOf(manager).allNotifications.lastOrNull()
        // More than one action is needed because the action at index 1 is used next.
        runMainLooperUntil("forecast items") { (posted()?.actions?.size ?: 0) > 1 }
        val item = posted()!!.actions[1]
        item.actionIntent.send()
        runMainLooperUntil("item selected") { NotificationCompat.getExtras(posted()!!)?.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT) != null }
        // the item's time as the program writes times, and its temperature in the title
        val (hours, minutes) = item.title.toString().substringBefore(' ').split(':').map { it.toLong() }
        val time = posted()!!.extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT).toString()
        assertEquals(item.title.toString(), DateFormatProvider.getFormatter().formatTime((hours * 60 + minutes) * 60_000, false, true), time)
        val title = posted()!!.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString()
        // The item title's text after its first space must begin the notification title.
        assertTrue("$title / ${item.title}", title.startsWith(item.title.toString().substringAfter(' ')))
        service.destroy()
    }
}
