package ships

import ocean.OceanLife
import kotlin.math.abs

/**
 * The Titanic: it sails towards the iceberg it is attached to ([attachTo]); where they meet it
 * stops, tilts and sinks, then is gone.
 */
class Titanic(oceanLife: OceanLife, name: String, info: VesselBase.Companion.VesselInfo) : VesselBase(oceanLife, name, info) {
    private var iceberg: VesselBase? = null
    private var sinkTime = -1f

    fun attachTo(iceberg: VesselBase) {
        this.iceberg = iceberg
    }

    override fun doStart() {
        iceberg?.isVisible = true
    }

    override fun doTick(dtMs: Long) {
        val berg = iceberg
        if (sinkTime < 0f) {
            if (berg != null && isStarted && abs(berg.worldX - worldX) < abs(vx) * dtMs / 1000f + 10f * vectorScale) {
                // The collision: the ship stops dead and starts to go down.
                sinkTime = 0f
                vx = 0f
            }
        } else {
            sinkTime += dtMs / 1000f
            picture.rotation = -directionSign * (sinkTime / SINK_TIME).coerceAtMost(1f) * 0.35f
            picture.y += SINK_SPEED * dtMs / 1000f
            if (sinkTime >= SINK_TIME) {
                exited()
                return
            }
        }
        super.doTick(dtMs)
    }

    companion object {
        private const val SINK_TIME = 20f
        private const val SINK_SPEED = 15f
    }
}
