package rider

import app.theme.Engineer
import landscape.LandscapeView3
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SpriteTree

/**
 * Sits [man] on [bike]: the bike's picture (with its shadow from [spriteTree], when it has one)
 * goes under him and he takes his "Sit" view, pedalling ("bike_rider"); once started, the bike's
 * wheels turn as he moves across, and it takes his light.
 */
class BikeRider(
    private val spriteTree: SpriteTree,
    private val landscapeView: LandscapeView3,
    private val man: Engineer,
    private val bike: DisplayContainer
) {
    private var lastX = Float.NaN
    private val tickListener = EventListener<Long> { turnWheels() }

    fun start() {
        spriteTree.createOrNull("BikeShadow")?.let { bike.addChildAt(it, 0) }
        man.addChildAt(bike, 0)
        val body = man.getBody()
        if (body.getArmature("Sit") != null) {
            body.setView("Sit")
            body.selectAnimation("bike_rider")
            body.refresh()
        }
        lastX = man.worldX
        followLight()
        landscapeView.renderer.ticker.onTick.add(tickListener)
    }

    /** The bike takes its rider's light and haze: his body's tint, which he keeps for the moment. */
    private fun followLight() {
        val ct = man.getBody().content.getColorTransform() ?: return
        if (bike.getColorTransform()?.contentEquals(ct) == true) return
        bike.setColorTransform(ct.copyOf())
    }

    private fun turnWheels() {
        if (man.isDisposed) {
            landscapeView.renderer.ticker.onTick.remove(tickListener)
            return
        }
        followLight()
        val dx = man.worldX - lastX
        lastX = man.worldX
        if (dx == 0f) return
        for (name in WHEELS) {
            val wheel = bike.getChildByNameOrNull(name) ?: continue
            val radius = DisplayUtil.getHeight(wheel) / 2
            if (radius > 0f) wheel.rotation += dx / radius
        }
    }

    companion object {
        private val WHEELS = arrayOf("wheel1", "wheel2")
    }
}
