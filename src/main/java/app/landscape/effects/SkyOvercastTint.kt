/*
 * Fills a rectangle with the palette's overcast color while the sky is overcast, and with the view
 * transform's color otherwise. The color is recomputed on every context change while the rectangle
 * is on stage: the listener is added on stage entry and removed on exit.
 */
package app.landscape.effects

import landscape.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.SolidRect

class SkyOvercastTint(private val landscapeView: LandscapeView3) : SolidRect() {
    private val listener: EventListener<DeltaEvent> = EventListener<DeltaEvent> { updateColor() }

    private fun updateColor() {
        val c = landscapeView.context
        val color = if (c.getWeather().sky.isOvercast)
            c.palette.overcastColor
        else
            landscapeView.transform.getColor(0xff)
        setColor(color)
    }

    override fun doStageAdded() {
        landscapeView.context.onChange.add(listener)
        updateColor()
    }

    override fun doStageRemoved() {
        landscapeView.context.onChange.remove(listener)
    }
}
