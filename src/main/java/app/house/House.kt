/*
 * Turns the wind speed of an OrientalLandscape into a swing angle for the house's lanterns. While
 * attached, each wind change recomputes swingAngle and tells every Lantern child to retarget its
 * stick. The landscape must be an OrientalLandscape, or the casts throw.
 */
package app.house

import app.stick.MathUtils
import landscape.LandscapePart
import rs.lib.mp.event.EventListener
import yo.lib.gl.landscape.oriental.OrientalLandscape

class House: LandscapePart("house_mc") {

    private val windListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateSwing()
            for (child in children) {
                if (child !is Lantern) continue
                child.refreshStick()
            }
        }
    }

    var swingAngle: Float = 0f
        private set

    init {
        addChild(Lantern("lantern1_mc"))
    }

    private fun computeSwing(): Float {
        // Speed is clamped to ±WIND_MAX before scaling: 12 becomes 8 and -10 becomes -8.
        var w = (landscape as OrientalLandscape).getWindModel().getSpeed()
        if (kotlin.math.abs(w) > WIND_MAX) {
            w = if (w > 0) WIND_MAX else -WIND_MAX
        }
        return MathUtils.computeAngle(w, WIND_MULT)
    }

    private fun updateSwing() {
        swingAngle = computeSwing()
    }

    override fun onStart() {
    }

    override fun onAttachShallow() {
        // Compute initial swing
        updateSwing()
        (landscape as OrientalLandscape).getWindModel().onChange.add(windListener)
    }

    override fun onDetachShallow() {
        (landscape as OrientalLandscape).getWindModel().onChange.remove(windListener)
    }

    companion object {
        private const val WIND_MAX = 8f
        private const val WIND_MULT = 3f
    }
}
