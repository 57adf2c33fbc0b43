/*
 * Shows a lantern whose clips switch with the light state and which swings through a
 * VerticalStick. The stick's target is the negated swingAngle of the parent House. The stick is
 * created on attach and disposed on detach, so refreshStick works only while the lantern is
 * attached.
 */
package app.house

import app.landscape.effects.StaticPart
import app.stick.VerticalStick
import app.thunder.TimeDelta
import core.Logger
import landscape.LandscapePart
import random.Random2

internal class Lantern(path: String) : LandscapePart(path) {
    private lateinit var stick: VerticalStick

    init {
        val body = StaticPart("body_mc", 400f)
        addChild(body)
    }

    private fun updateLight() {
        // The on and off clips live in the container, so nothing is toggled when the sprite is
        // missing.
        if (sprite == null) {
            Logger.warning("Lantern.updateLight(), mc missing")
            return
        }
        val light = context2.light.isOn()
        val onMc = getContainer().getChildByName("on_mc")
        val offMc = getContainer().getChildByName("off_mc")
        if (light) {
            onMc.setVisible(true)
            offMc.setVisible(false)
            applyColorTransform(onMc, 400f, "light")
        } else {
            onMc.setVisible(false)
            offMc.setVisible(true)
            addGroundSprite(offMc, 400f)
        }
    }

    private fun updateStick() {
        // The parent must be a House, or the cast throws.
        val house = parent as House
        val angle = -house.swingAngle
        stick.setTargetAngle(angle)
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    fun refreshStick() {
        updateStick()
    }

    override fun onAttachShallow() {
        stick = VerticalStick(sprite)
        // Stiffness varies per lantern between 0.7 * 8 = 5.6 and 1.0 * 8 = 8, so neighboring
        // lanterns swing out of step.
        stick.setStiffness((Random2.instance.nextFloat() * 0.3f + 0.7f) * 8f)
        stick.setDamping(0.98f)
        updateStick()
    }

    override fun onDetachShallow() {
        stick.dispose()
    }

    companion object
}
