package guides

import app.guide.AndroidGuideController
import config.AppConfig
import yo.lib.mp.model.YoModel

/** Invites the user to the Easter egg hunt in the landscape; accepting starts the hunt (its badge shows on the HUD). */
class EasterEggGuide(host: AndroidGuideController) : DialogGuide(host) {
    override val title: String = AppConfig.translate("Easter egg hunt")
    override val message: String = AppConfig.translate("Find the eggs hidden in the landscape!")

    // the hunt's model is watched by the scene: changed on the window's GL thread
    override fun onAccept() {
        (controller as AndroidGuideController).getMainFragment().win.getThread().post { YoModel.pelsaLix.isEnabled = true }
    }
}
