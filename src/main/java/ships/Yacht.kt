package ships

import app.thunder.ColorTransformHelper
import ocean.OceanLife
import kotlin.math.abs
import kotlin.math.min

/** A sailing vessel: it sails with the wind, the faster the stronger the wind. */
class Yacht(oceanLife: OceanLife, name: String, info: VesselBase.Companion.VesselInfo) : VesselBase(oceanLife, name, info) {
    override fun speed(): Float = info.height * windFactor(context.windSpeed)

    override fun doStart() {
        // Downwind: a wind from the left (positive) carries the yacht to the right.
        val wind = context.windSpeed
        if (wind != 0f && (wind > 0) != (directionSign > 0)) {
            direction = if (wind > 0) 2 else 1
        }
    }

    companion object {
        private fun windFactor(wind: Float): Float = 0.5f + min(abs(wind), 15f) / 10f

        /**
         * The time between sailing vessels [interval] for the wind of [context]: four times as
         * long in a calm (under 1 m/s) or a storm (over 15 m/s).
         */
        @JvmStatic
        fun adjustForWind(context: ColorTransformHelper, interval: Float): Float {
            val wind = abs(context.windSpeed)
            return if (wind < 1f || wind > 15f) interval * 4f else interval
        }
    }
}
