/*
 * Groups Lantern parts named lantern<i> for i from lanternIndex to lanternIndex + lanternCount -
 * 1, all at the same pseudoZ, and turns the wind model's speed into one shared sway value. The
 * value is computed on attach and again on each wind change, and each change then tells every
 * Lantern child to read it through getWindSpeed. The change listener is added on attach and
 * removed on detach.
 */
package lantern

import math.MathUtils
import kotlin.math.abs
import landscape.LandscapePart
import wind.WindModel

class Lanterns(lanternIndex: Int, lanternCount: Int, pseudoZ: Float, private val windModel: WindModel) : LandscapePart() {
    private var windSpeed: Float = 0f

    init {
        this.pseudoZ = pseudoZ
        for (i in lanternIndex until lanternIndex + lanternCount) {
            addChild(Lantern(pseudoZ, "lantern$i"))
        }
    }

    // Wind speed clamped to +-8 and shaped into the lanterns' swing target
    private fun computeSway(): Float {
        var windSpeed = windModel.getSpeed()
        // Speeds beyond 8 in either direction are clamped, so -12 becomes -8 before the curve is
        // applied.
        if (abs(windSpeed) > 8) {
            windSpeed = when {
                windSpeed > 0 -> 8f
                else -> -8f
            }
        }
        return MathUtils.curve(windSpeed, 3f)
    }

    private fun onWindSpeedChange(e: Any?) {
        windSpeed = computeSway()
        val n = children.size
        for (i in 0 until n) {
            val part = children[i]
            if (part is Lantern) {
                part.onWindChanged()
            }
        }
    }

    fun getLantern(index: Int): Lantern {
        // An index that points at a child which is not a Lantern throws ClassCastException.
        return children[index] as Lantern
    }

    fun getWindSpeed(): Float {
        return windSpeed
    }

    override fun onAttachShallow() {
        windSpeed = computeSway()
        windModel.onChange.add(this::onWindSpeedChange)
    }

    override fun onDetachShallow() {
        windModel.onChange.remove(this::onWindSpeedChange)
    }
}
