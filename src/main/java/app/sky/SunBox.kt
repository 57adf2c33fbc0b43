/*
 * Places, scales and colors the sun sprite from the sky model each time the part updates.
 * updatePosition hides the sprite when the model says the sun is not visible. Otherwise it sets
 * the position and scale, sizes the crown from the sun elevation through an OpacityRamp, and
 * applies the atmosphere tint and alpha. The part redraws on full, light or sun changes. The
 * sprite is built lazily and added to the display only once.
 */
package app.sky

import ic.ClassicSky
import skyview.Sky
import skyview.SkyPart
import teltebex.OpacityRamp
import teltebex.SkyModel
import teltebex.RenderOptions as SkyModelDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Point2
import color.ColorTransforms
import color.ColorUtils
import v5.Tint
import kotlin.math.abs

class SunBox(sky: Sky): SkyPart(sky) {

    /**
     * Built on the first getSun call.
     */
    private val sunLazy = lazy {
        name = "SunBox"
        SunSprite((sky as ClassicSky).atlas)
    }
    private val tmpVector = Tint()
    private val tmpPoint = Point2()
    private val sunCalc = OpacityRamp()

    private fun updatePosition() {
        val visible = model.isSunVisible()
        getSun().visible = visible
        if (!visible) return

        val p = model.getSunPosition(tmpPoint)
        getSun().x = p.x
        getSun().y = p.y
        // Scale is the sun size over 66, e.g. 33 gives 0.5, and it changes only past a 0.01
        // difference.
        val scale = model.getSunSize() / 66f
        if (abs(getSun().scaleX - scale) > 0.01) {
            getSun().scaleX = scale
            getSun().scaleY = scale
        }
        updateCrownScale()
        updateColors()
    }

    private fun updateCrownScale() {
        val phase = context.momentModel.astro.getSunMoonState().sunPosition.elevation
        val crown = getSun().getCrown()
        // Crown scale is the ramp value times 1.2, e.g. 0.5 gives 0.6.
        val alpha = sunCalc.evaluate(phase.toFloat()) as Float
        crown.scaleX = alpha * 0.6f * 2
        crown.scaleY = alpha * 0.6f * 2
    }

    private fun updateColors() {
        val c = model.getSunColor()
        // The position is read again only to get the y for the atmosphere lookup.
        val p = model.getSunPosition(tmpPoint)
        val info = model.getAtmosphere().findTint(p.y, tmpVector)
        val k = info.amount
        // A nonzero amount is passed through adjustTintAmount before mixing, and a zero amount
        // gives back color 0.
        val backColor = if (k != 0f) {
            val k2 = SkyModel.adjustTintAmount(k)
            ColorUtils.mix(info.color, k2)
        } else 0
        val matrix = stage?.worldMatrix ?: error("Required value was null.")
        // One matrix goes to both the disc and the crown, so they share the same tint.
        ColorTransforms.applyTint(matrix, c, backColor)
        getSun().getDisc().setColorTransform(matrix)
        getSun().getCrown().setColorTransform(matrix)
        // Disc alpha maps the sun alpha from [0, 1] onto [0.1, 0.9], e.g. 0 gives 0.1; the crown
        // uses the sun alpha as it is.
        getSun().getDisc().alpha = model.getSunAlpha() * 0.8f + 0.1f
        getSun().getCrown().alpha = model.getSunAlpha()
    }

    fun getSun(): SunSprite {
        return sunLazy.value
    }

    override fun onModelChanged(e: DeltaEvent) {
        val delta = e.delta as SkyModelDelta
        if (!(delta.all || delta.light != null || delta.sun)) return
        invalidate()
    }

    override fun onVisibilityChanged(value: Boolean) {
        if (!value) return
        // The parent check keeps repeated visibility changes from adding the sprite twice.
        if (getSun().parent == null) {
            addChild(getSun())
        }
        invalidate()
    }

    override fun onUpdate() {
        updatePosition()
    }
}
