package yo.host.worker

import android.content.Context
import android.os.Handler
import android.os.Looper
import core.Logger
import yo.lib.mp.model.landscape.LoadShowcaseTask

/** Checks once, after a delay, whether the landscape showcase has a newer version: loads it again. */
object CheckShowcaseVersionWorker {
    @JvmStatic
    fun schedule(delayMs: Long, context: Context) {
        Handler(Looper.getMainLooper()).postDelayed({
            Logger.info("CheckShowcaseVersionWorker: check")
            LoadShowcaseTask().start()
        }, delayMs)
    }
}
