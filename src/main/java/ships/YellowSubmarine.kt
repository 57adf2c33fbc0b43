package ships

import ocean.OceanLife
import kotlin.math.sin

/** The yellow submarine: it sails across, now surfacing, now diving under the waves. */
class YellowSubmarine(oceanLife: OceanLife, name: String, info: VesselBase.Companion.VesselInfo) : VesselBase(oceanLife, name, info) {
    private var time = 0f
    private val baseY = picture.y

    override fun doTick(dtMs: Long) {
        time += dtMs / 1000f
        // A dive and a rise every 12 s; the part under water is clipped away.
        picture.y = baseY + ((1.0 - sin(time * Math.PI / 6.0)) * info.belowWaterHeight).toFloat()
        super.doTick(dtMs)
    }
}
