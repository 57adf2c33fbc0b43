package sheet

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpTexture
import kotlin.math.PI
import kotlin.math.sin

/**
 * A textured strip of water (or other surface) whose waves run along it: crests [waveLength]
 * apart travel at [speed] px/s, the texture cycles every [duration] ms and [frequency] rows of
 * ripples cross its height. The GL quad is the renderer's; the wave state is kept here.
 */
class Sheet(val texture: MpTexture) : DisplayContainer() {
    /** Time of one texture cycle, ms. */
    var duration = 1000L
    /** Ripple rows across the sheet's height. */
    var frequency = 0f

    var cellSize = 1f
        private set
    var speed = 0f
        private set
    var waveLength = 1f
        private set
    var sheetHeight = 0f
        private set
    var sheetWidth = 0f
        private set
    var spread = 0f
        private set
    /** Height of the waves, as a share of the sheet's height. */
    var waveHeight = 0f
        private set
    var textureScale = 1f
        private set

    /** Distance the waves have travelled, px. */
    var travel = 0f
        private set
    /** Position in the texture cycle, 0..1. */
    var cyclePhase = 0f
        private set

    fun setSize(value: Float) {
        cellSize = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setWaveLength(value: Float) {
        waveLength = value
    }

    fun setHeight(value: Float) {
        sheetHeight = value
    }

    fun setWidth(value: Float) {
        sheetWidth = value
    }

    fun setSpread(value: Float) {
        spread = value
    }

    fun setAmplitude(value: Float) {
        waveHeight = value
    }

    // The same settings under the names the pond part gives them.
    /** The waves' speed, px/s. */
    var amplitude: Float
        get() = speed
        @JvmName("setSpeedValue") set(value) { speed = value }
    var rows: Float
        get() = frequency
        set(value) { frequency = value }
    var length: Float
        get() = waveLength
        set(value) { waveLength = value }

    fun setSpacing(value: Float) = setSize(value)

    fun setDepth(value: Float) = setHeight(value)

    fun setSegments(value: Float) = setSpread(value)

    fun setResolution(value: Float) = setWidth(value)

    fun setWaveHeight(value: Float) = setAmplitude(value)

    override fun setScale(value: Float) {
        textureScale = value
    }

    /** Moves the waves on by [dtMs]; [direction] is the sign of the wind (waves run downwind). */
    fun tick(dtMs: Long, direction: Float) {
        travel += direction * speed * dtMs / 1000f
        if (duration > 0) cyclePhase = (cyclePhase + dtMs.toFloat() / duration) % 1f
    }

    /** The surface's rise at [x] along the sheet, as a share of the sheet's height. */
    fun getWaveHeight(x: Float): Float {
        if (waveLength <= 0f) return 0f
        return (waveHeight * sin(2.0 * PI * ((x - travel) / waveLength + cyclePhase))).toFloat()
    }
}
