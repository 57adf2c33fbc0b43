package app.landscape3

import landscape.LandscapePart
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import kotlin.random.Random

/**
 * Rings on the pond ("ripples" sprite): while playing, each child ring grows from a third of its
 * size to full size and fades out over [PERIOD] ms, then starts again; rings start out of step.
 */
class Ripples : LandscapePart("ripples") {
    private val phases = HashMap<DisplayObject, Float>()
    private val tickListener = EventListener<Long> { dt -> tick(dt ?: 0L) }

    override fun onAttachShallow() {
        renderer.ticker.onTick.add(tickListener)
    }

    override fun onDetachShallow() {
        renderer.ticker.onTick.remove(tickListener)
        phases.clear()
    }

    private fun tick(dt: Long) {
        if (!isPlaying()) return
        for (ring in getContainer().children) {
            var phase = (phases[ring] ?: Random.nextFloat()) + dt.toFloat() / PERIOD
            if (phase >= 1f) phase -= 1f
            phases[ring] = phase
            ring.scale = MIN_SCALE + (1f - MIN_SCALE) * phase
            ring.alpha = 1f - phase
        }
    }

    companion object {
        const val PERIOD = 3000f
        private const val MIN_SCALE = 0.3f
    }
}
