package start

import android.os.Handler
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The start command (ProgramStart, with the same -Dstart.* options) whose servers become unreachable
 * once the program has run its -Dstart.seconds: the clicks after that meet a failed load, as a user
 * who has lost the servers. Left out of the default test run; run it with
 * `mvn -B -q test -Dtest=start.ProgramStartOffline -Dsurefire.failIfNoSpecifiedTests=false -Dstart.clicks=...`
 * (its output is in target/surefire-reports/start.ProgramStartOffline-output.txt).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, shadows = [ProgramStart.GlDriver::class, ProgramStart.WallpaperHost::class, ProgramStart.NativeGl::class, ProgramStart.DocumentsQuery::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative"])
class ProgramStartOffline {
    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds")?.toDoubleOrNull() ?: 5.0
        // a closed port of this machine: every request to the servers is refused
        Handler(Looper.getMainLooper()).postDelayed({ YoModel.rootDomain = "yo.local:1"; println("servers unreachable") }, (seconds * 1000).toLong())
        ProgramStart().start()
    }
}
