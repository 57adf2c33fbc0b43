package start

import android.app.NotificationManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.host.YoWindowApplication
import java.time.Duration

/**
 * The README's start command in two steps of one app (one process, its data kept), for what a
 * user reaches through two screens the start command can't join (an activity another one started)
 * or after hours (the app's periodic work): the -Dstart.* options are the first step, the -Dstep2.*
 * ones (step2.component, step2.clicks, ...) the second. After each step, -Dstart.hours / -Dstep2.hours
 * hours of the main looper's clock pass, in 10-minute slices each with a moment of frames, and the
 * notifications are printed. Run by hand: mvn -B -q test -Dtest=start.StartSteps -Dsurefire.failIfNoSpecifiedTests=false
 * (its output: target/surefire-reports/start.StartSteps-output.txt).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.WallpaperHost::class, ProgramStart.NativeGl::class, ProgramStart.DocumentsQuery::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class StartSteps {
    @Test
    fun start() {
        val program = ProgramStart()
        program.start()
        passHours(program, "start")
        val step2 = System.getProperties().stringPropertyNames().filter { it.startsWith("step2.") }
        if (step2.isEmpty()) return
        System.getProperties().stringPropertyNames().filter { it.startsWith("start.") && it != "start.qualifiers" }.forEach { System.clearProperty(it) }
        step2.forEach { System.setProperty("start." + it.removePrefix("step2."), System.getProperty(it)) }
        println("== step 2")
        program.start()
        passHours(program, "start")
    }

    private fun passHours(program: ProgramStart, prefix: String) {
        val hours = System.getProperty("$prefix.hours")?.toDoubleOrNull() ?: return
        repeat((hours * 6).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
            program.run(0.2)
        }
        println("== notifications after $hours h")
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).activeNotifications.forEach {
            println("  #${it.id} ${it.notification.extras.getCharSequence("android.title")} | ${it.notification.extras.getCharSequence("android.text")}")
        }
    }
}
