package clouds

import app.thunder.TimeDelta
import landscape.LandscapePart
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import util.FloatRange
import kotlin.random.Random

/**
 * The clouds of a landscape ("clouds" sprite): each child cloud drifts with the wind at its own
 * speed from [rangeX] (pixels a minute per m/s of wind, at scale 1) and wraps around the view's
 * width; each is tinted for the light at its own distance from [rangeY] (meters).
 */
class Clouds : LandscapePart("clouds") {
    var rangeX = FloatRange(500f, 628f)
    var rangeY = FloatRange(1200f, 2000f)
    private val speeds = HashMap<DisplayObject, Float>()
    private val distances = HashMap<DisplayObject, Float>()
    private val tickListener = EventListener<Long> { dt -> tick(dt ?: 0L) }

    override fun onAttachShallow() {
        for (c in getContainer().children) {
            speeds[c] = rangeX.min + Random.nextFloat() * (rangeX.max - rangeX.min)
            distances[c] = rangeY.min + Random.nextFloat() * (rangeY.max - rangeY.min)
        }
        updateLight()
        renderer.ticker.onTick.add(tickListener)
    }

    override fun onDetachShallow() {
        renderer.ticker.onTick.remove(tickListener)
        speeds.clear()
        distances.clear()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.light) updateLight()
    }

    private fun updateLight() {
        for ((c, d) in distances) {
            val ct = c.requestColorTransform()
            context.computeColorTransform(ct, d)
            c.applyColorTransform()
        }
    }

    private fun tick(dt: Long) {
        if (!isPlaying()) return
        val wind = landscape.wind
        if (wind.isNaN() || wind == 0f) return
        val scale = getGlobalScale()
        val width = landscapeView.getViewWidth().toFloat()
        val size = Point2()
        for ((c, speed) in speeds) {
            DisplayUtil.measureBounds(c, size)
            var x = c.x + speed / 60000f * dt * wind * scale
            if (wind > 0 && x > width) x = -size.x
            else if (wind < 0 && x < -size.x) x = width
            c.x = x
        }
    }
}
