package app.tablet

import main.MainModel
import rs.lib.mp.pixi.Bitmap2
import scene.RsButton
import services.AppServices

/**
 * The info button of the location shown: its icon and the location's name; the screen opens the
 * location's info on a click (onClick).
 */
class LocationInfoButton(private val model: MainModel) : RsButton() {
    init {
        setSkinName("tv-button")
        init()
        setIconAlign(ALIGN_LEFT)
        setIcon(AppServices.getInstance().getUiAtlas().findSubTexture("info")?.let { Bitmap2(it) })
        labelValue = model.getLocation().getSelectedLocation().getInfo()?.formatTitle()
    }

    /** The gap between the icon and the name. */
    fun setGap(value: Float) = setIconGap(value)
}

/** The location info panel of the tablet screen. */
typealias IntPair = LocationInfoButton
