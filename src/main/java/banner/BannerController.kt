package banner

import app.tablet.HudView
import scene.CachedLayoutObject

/**
 * The banner strip of a HUD screen (an ad for free users). The ad SDK is not part of this build,
 * so there is no banner panel: getPanel() gives null and the screen leaves the room free.
 */
class BannerController(private val screen: HudView) {
    fun getPanel(): CachedLayoutObject? = null
}
