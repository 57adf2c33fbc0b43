/*
 * Drives a push message through to an opened page. The messaging service is started with the push
 * intent and posts a notification from its extras. The notification's content intent stands in for
 * the tap and launches the main screen. The test then waits until a view intent for the message's
 * page has been started.
 */
package app.main

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.ProgramStart
import testing.AppStart
import testing.runMainLooperUntil
import yo.host.YoWindowApplication

/** A tapped push notification opens the main screen, which opens what the message names. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class])
class NotificationIntentHandlerTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppStart.reset()

    /** The message names the installed version (the manifest's version code, 1): no update is asked, its page opens. */
    @Test
    fun tapOnAUrlMessageOpensItsPage() {
        val push = Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("gcm.notification.title", "News")
            .putExtra("origin", FirebaseNotificationUtil.FIREBASE_ORIGIN)
            .putExtra("id", "url").putExtra("url", "https://news.example/1").putExtra("versionCode", "1")
        // startCommand with flags 0 and start id 1 delivers the push intent as a service start;
        // the test then polls the main looper until the notification appears.
        Robolectric.buildService(yo.host.service.YoFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        runMainLooperUntil("notification posted") { nm.allNotifications.isNotEmpty() }
        // savedIntent is the intent wrapped by the pending intent, so launching it reproduces the
        // tap.
        val tap = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        val activity = AppStart.launchMain(tap).setup().get()
        AppStart.untilReady(activity)
        val page = Uri.parse("https://news.example/1")
        val started = ArrayList<Intent>()
        // The failure message lists the intents seen and the latest toast, to show what opened
        // instead.
        runMainLooperUntil("the page is opened: $started ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}") {
            AppStart.host.run(0.1)
            // nextStartedActivity removes each intent it returns and generateSequence stops at the
            // first null, so every poll drains all activities started since the last one into
            // started.
            started += generateSequence { shadowOf(app as android.app.Application).nextStartedActivity }
            started.any { it.action == Intent.ACTION_VIEW && it.data == page }
        }
    }
}
