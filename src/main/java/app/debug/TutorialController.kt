package app.debug

import android.content.Context
import android.widget.Toast
import config.AppConfig
import core.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/** The main screen's tutorials: hints shown to the user on request (debug menu) or on first use. */
class TutorialController(private val context: Context) {
    /** Tells that a swipe over the landscape changes the time; may be called from any thread. */
    fun showTimeSwipeTutorial() {
        Clock.getMainThread().post {
            Toast.makeText(context, AppConfig.translate("Swipe the landscape left or right to change the time."), Toast.LENGTH_LONG).show()
        }
    }

    /** The first-use tutorial: the time swipe hint; once it has shown, the tutorial is complete and the HUD offered. */
    fun start() {
        showTimeSwipeTutorial()
        Clock.getMainThread().postDelayed({
            GeneralOptions.setTutorialComplete(true)
            YoModel.options.apply()
        }, HINT_MS)
    }

    private companion object {
        /** How long a long toast shows. */
        const val HINT_MS = 3500L
    }
}
