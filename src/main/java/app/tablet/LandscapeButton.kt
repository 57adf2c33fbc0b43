package app.tablet

import main.MainModel
import rs.lib.mp.pixi.Bitmap2
import scene.RsButton
import services.AppServices

/**
 * The round landscape button of a HUD screen; the screen decides what a click (onClick) opens.
 */
class LandscapeButton(private val model: MainModel) : RsButton() {
    init {
        setSkinName("round-button")
        init()
        setIcon(AppServices.getInstance().getUiAtlas().findSubTexture("landscape")?.let { Bitmap2(it) })
    }
}
