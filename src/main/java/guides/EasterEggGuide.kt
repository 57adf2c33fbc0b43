package guides

import app.guide.AndroidGuideController
import config.AppConfig

/** Invites the user to the Easter egg hunt in the landscape. */
class EasterEggGuide(host: AndroidGuideController) : DialogGuide(host) {
    override val title: String = AppConfig.translate("Easter egg hunt")
    override val message: String = AppConfig.translate("Find the eggs hidden in the landscape!")
}
