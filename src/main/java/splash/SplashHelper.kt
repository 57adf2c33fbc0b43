package splash

import android.view.View
import rs.lib.mp.event.Signal

/**
 * The splash view shown while the main screen starts: it fades out, then [onFinish] tells that it
 * is gone.
 */
class SplashHelper(private val view: View) {
    val onFinish = Signal<Any?>()

    fun start() {
        view.animate().alpha(0f).setDuration(FADE_MS).withEndAction { onFinish.dispatch(null) }.start()
    }

    companion object {
        private const val FADE_MS = 300L
    }
}
