package ships

import ocean.OceanLife
import kotlin.math.sin

/** A speedboat: it skims across, its bow bouncing on the waves. */
class Speedboat(oceanLife: OceanLife, name: String, info: VesselBase.Companion.VesselInfo) : VesselBase(oceanLife, name, info) {
    private var time = 0f

    override fun doTick(dtMs: Long) {
        time += dtMs / 1000f
        // The bow rises and falls by up to 2 degrees, about twice a second.
        picture.rotation = (sin(time * 12.0) * 0.035).toFloat() * -directionSign
        super.doTick(dtMs)
    }
}
