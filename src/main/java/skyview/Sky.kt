package skyview

import app.thunder.ColorTransformHelper
import app.ui.SizedDisplayObject
import color.ColorSample
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import teltebex.SkyModel

/**
 * The sky view of a landscape: a box holding the sky's parts (sun, moon, stars, clouds, planes),
 * all reading one [model] of the landscape [context]. It tells its parts when the sky starts or
 * stops playing ([setPlay]); each part follows the model's changes itself while on stage.
 */
open class Sky(val context: ColorTransformHelper) : SizedDisplayObject() {
    val model: SkyModel
        get() = context.sky

    /** The haze over the sky, by height in the view. */
    val hazeRamp = HazeRamp()

    /** Mist (fog) hides the sun, moon and stars behind it; set from the weather. */
    var isMisty = false

    override fun onPlayChanged(value: Boolean) {
        forEachPart(this) { it.firePlay(value) }
    }

    internal fun forEachPart(c: DisplayContainer, action: (SkyPart) -> Unit) {
        for (child: DisplayObject in ArrayList(c.children)) {
            if (child is SkyPart) action(child)
            if (child is DisplayContainer) forEachPart(child, action)
        }
    }

    /**
     * The haze seen over the sky at a height in the view: none high up, thickening toward the
     * horizon line (model.horizonY), and over all of it under overcast.
     */
    inner class HazeRamp {
        fun sampleAt(y: Float, out: ColorSample): ColorSample {
            val m = model
            val horizon = m.horizonY.coerceAtLeast(1f)
            val low = (y / horizon).coerceIn(0f, 1f)
            val a = low * low * low * low
            out.alpha = (a + (1f - a) * m.overcast).coerceIn(0f, 1f)
            out.color = m.getSkyColor(255f)
            return out
        }
    }

    /** The sky mirrored about its bottom (the horizon), for water to reflect. */
    class Reflection(val sky: Sky) : app.landscape.LandscapeLayer.LayerSprite(sky)
}
