package water

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpTexture
import kotlin.math.PI
import kotlin.math.sin

/**
 * One sheet of a pond or lake: a textured strip [depth] px deep with [rows] ripple rows, whose
 * waves ([length] px apart, [amplitude] px/s fast) run along it; the texture cycles every
 * [duration] ms. The GL quad is the renderer's; the wave state is kept here.
 */
class WaterSheet(val texture: MpTexture) : DisplayContainer() {
    var duration = 1000L
    /** Speed of the waves along the sheet, px/s. */
    var amplitude = 0f
    var rows = 0f
    /** Distance between crests, px. */
    var length = 1f

    var spacing = 1f
        private set
    var depth = 0f
        private set
    var segments = 1f
        private set
    var resolution = 1f
        private set
    /** Height of the waves, as a share of the depth. */
    var waveHeight = 0f
        private set

    var travel = 0f
        private set
    var cyclePhase = 0f
        private set

    fun setSpacing(value: Float) {
        spacing = value
    }

    fun setDepth(value: Float) {
        depth = value
    }

    fun setSegments(value: Float) {
        segments = value
    }

    fun setResolution(value: Float) {
        resolution = value
    }

    fun setWaveHeight(value: Float) {
        waveHeight = value
    }

    /** Moves the waves on by [dtMs], downwind ([direction] is the wind's sign). */
    fun tick(dtMs: Long, direction: Float) {
        travel += direction * amplitude * dtMs / 1000f
        if (duration > 0) cyclePhase = (cyclePhase + dtMs.toFloat() / duration) % 1f
    }

    /** The surface's rise at [x] along the sheet, as a share of its depth. */
    fun getWaveOffset(x: Float): Float {
        if (length <= 0f) return 0f
        return (waveHeight * sin(2.0 * PI * ((x - travel) / length + cyclePhase))).toFloat()
    }
}
