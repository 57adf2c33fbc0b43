package base

import android.view.View

/** The splash cover of a screen: it fades out and is gone. */
object SplashAnimation {
    const val DURATION_MS = 300L

    @JvmStatic
    fun hide(view: View) {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction {
            view.visibility = View.GONE
            view.alpha = 1f
        }.start()
    }
}
