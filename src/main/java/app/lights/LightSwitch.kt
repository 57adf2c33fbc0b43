/*
 * Shows either the lit or the unlit light, picked by whether the landscape sky is night, and tints
 * whichever is visible. attach must run first: it finds the three named children and subscribes
 * the listener to landscapeContext.onChange, so each change re-checks night and tint; detach
 * unsubscribes.
 */
package app.lights

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import app.thunder.ColorTransformHelper

class LightSwitch(private val landscapeContext: ColorTransformHelper, private val scale: Float) {
    lateinit var container: DisplayContainer
    private lateinit var lightOn: DisplayObject
    private lateinit var lightOff: DisplayObject
    private lateinit var glow: DisplayObject
    /**
     * At night light_on and glow are shown and light_off hidden; by day only light_off is shown.
     */
    private val listener: EventListener<DeltaEvent?> = object : EventListener<DeltaEvent?> {
        override fun onEvent(e: DeltaEvent?) {
            val isOn = landscapeContext.sky.isNight()
            lightOn.isVisible = isOn
            glow.isVisible = isOn
            lightOff.isVisible = !isOn
            if (isOn) {
                // The transform taken from lightOn is also given to glow, so both carry the same
                // "light" tint.
                val c = lightOn.requestColorTransform()
                landscapeContext.computeColorTransform(c, scale, "light")
                lightOn.colorTransform = c
                lightOn.applyColorTransform()
                glow.colorTransform = c
                glow.applyColorTransform()
            } else {
                val c = lightOff.requestColorTransform()
                landscapeContext.computeColorTransform(c, scale, "light")
                lightOff.colorTransform = c
                lightOff.applyColorTransform()
            }
        }
    }

    fun attach(container: DisplayContainer) {
        this.container = container
        lightOn = container.getChildByName("light_on")
        lightOff = container.getChildByName("light_off")
        glow = container.getChildByName("glow")
        landscapeContext.onChange.add(listener)
    }

    fun detach() {
        landscapeContext.onChange.remove(listener)
    }
}
