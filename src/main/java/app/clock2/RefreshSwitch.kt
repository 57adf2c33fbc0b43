/*
 * Draws the pull-to-refresh indicator: a circle with an icon centered on it, colored from the
 * stage style and recolored whenever the style changes while on stage.
 */
package app.clock2

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import scene.CachedLayoutObject

class RefreshSwitch: CachedLayoutObject() {

    /**
     * Both bitmaps must be assigned before doInit, which reads them.
     */
    lateinit var circle: Bitmap2
    lateinit var icon: Bitmap2
    private val settingsListener = EventListener<Any?> {
        applyColors()
    }

    override fun doInit() {
        circle.setAlignment(2)
        addChild(circle)
        setSize(circle.width, circle.height)
        // Centering the pivot makes rotation spin the switch in place.
        pivotX = circle.width / 2
        pivotY = circle.height / 2

        icon.setAlignment(2)
        addChild(icon)
        icon.x = circle.width / 2  - icon.width / 2
        icon.y = circle.height / 2 - icon.height / 2
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val style = requireStage().style
        // Subscribed only while on stage; doStageRemoved unsubscribes.
        style.changed.addListener(settingsListener)
        applyColors()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val style = requireStage().style
        style.changed.removeListener(settingsListener)
    }

    private fun applyColors() {
        val style = requireStage().style
        val rollerSwitchBackground = style.getInt("backgroundColor")
        val rollerSwitchBackgroundAlpha = style.getFloat("backgroundAlpha")
        circle.color = rollerSwitchBackground
        circle.alpha = rollerSwitchBackgroundAlpha

        val rollupCommandColor = style.getInt("color")
        val rollupCommandAlpha = style.getFloat("alpha")
        icon.color = rollupCommandColor
        // Resets icon alpha to the style alpha, replacing any pull-based fade until the next
        // update.
        icon.alpha = rollupCommandAlpha
    }

    companion object Factory

    private val name = "RefreshSwitch"
    override fun getTypeName() = name
}
