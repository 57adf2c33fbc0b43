package app.tablet

import main.MainModel
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import scene.RsButton
import services.AppServices

/**
 * The info button of the location shown: its icon and the location's name; the screen opens the
 * location's info on a click (onClick).
 */
class LocationInfoButton(private val model: MainModel) : RsButton() {
    // the name follows the place selected
    private val locationListener = EventListener<Any?> { labelValue = model.getLocation().getSelectedLocation().getInfo()?.formatTitle() }

    init {
        setSkinName("tv-button")
        init()
        setIconAlign(ALIGN_LEFT)
        setIcon(AppServices.getInstance().getUiAtlas().findSubTexture("info")?.let { Bitmap2(it) })
        labelValue = model.getLocation().getSelectedLocation().getInfo()?.formatTitle()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        model.getLocation().getSelectedLocation().onChange.add(locationListener)
    }

    override fun doStageRemoved() {
        model.getLocation().getSelectedLocation().onChange.remove(locationListener)
        super.doStageRemoved()
    }

    /** The gap between the icon and the name. */
    fun setGap(value: Float) = setIconGap(value)
}
