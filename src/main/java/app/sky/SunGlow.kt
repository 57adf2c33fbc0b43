/*
 * Draws a glow bitmap at the sun and recomputes it in refresh on every sky model change while on a
 * stage. refresh hides the glow unless the sun is visible, the view allows the glow, the horizon
 * sample is positive and the overcast phase is below 1. The sun point goes from container
 * coordinates to global ones to sample the horizon, then back to place the glow. Alpha combines a
 * brightness ramp on the sun elevation, a horizon intensity, a clear factor from a 4500 K color,
 * fog and the sun alpha. A second ramp on the elevation sets the scale.
 */
package app.sky

import f7.Mapper
import landscape.LandscapeView3
import teltebex.AlphaRamp
import teltebex.FadeRamp
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2 as Bitmap
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2
import v5.ColorConvert
import v5.ColorHsv
import color.ColorTransforms

/**
 * Bright circle at the sun position.
 */
class SunGlow(landscapeView: LandscapeView3): DisplayContainer() {
    private val view = landscapeView
    private var glow: Bitmap
    private val tmpColor = ColorHsv()
    private val tmpPoint = Point2()
    private val brightnessCurve = AlphaRamp()
    private val alphaCurve = FadeRamp()
    private val listener: EventListener<DeltaEvent>
    /**
     * Holds the last value given to setVisible, so repeated calls with the same value are skipped.
     */
    private var enabled = true


    init {
        glow = Bitmap(landscapeView.stage.requireTextureAtlas.findSubTexture("glow"))
        glow.pivotX = glow.width / 2f
        glow.pivotY = glow.height / 2f
        glow.visible = false
        addChild(glow)

        listener = object : EventListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                refresh()
            }
        }
    }

    /**
     * Samples above 0.7 become 1 and the rest are divided by 0.7; nonzero results below 0.4 are
     * raised to 0.4. For example, 0.35 gives 0.5, 0.14 gives 0.4 and 0 stays 0.
     */
    private fun computeIntensity(horizonSample: Float): Float {
        val transitionF = 0.7f
        var h = horizonSample
        if (h > 0.7) {
            h = 1f
        } else {
            h /= transitionF
        }
        val min = 0.4f
        if (h != 0f && h < 0.4) h = min
        return h
    }

    private fun refresh() {
        // Throws when the glow is not on a stage, because its world matrix is used below.
        val stage = stage ?: error("Required value was null.")
        val c = view.context
        val v = view
        val d = v.getSkyModel()
        var visible = d.isSunVisible()
        if (visible) visible = v.canShowSunGlow()
        if (!visible) {
            glow.visible = false
            return
        }

        d.fillSunPoint(tmpPoint)
        val cInt = v.getContainer()
        // The sun point is turned into global coordinates, which sampleHorizon is given along with
        // a global size.
        cInt.localToGlobal(tmpPoint, tmpPoint)
        val glowLocalSize = d.getSunSize() * d.getScale()
        // Half the scaled sun size is turned into a global distance, used as the sampling size.
        val glowGlobalSize = distanceLocalToGlobal(glowLocalSize / 2)
        // The sample is scaled by the model's visibility factor; zero or less hides the glow.
        val horizonSample = v.sampleHorizon(tmpPoint.x, tmpPoint.y, glowGlobalSize) * d.getVisibilityFactor()
        visible = horizonSample > 0
        // The point goes back to container coordinates to place the glow.
        v.getContainer().globalToLocal(tmpPoint, tmpPoint)
        val x = tmpPoint.x
        val y = tmpPoint.y
        val fog = c.getWeather().sky.overcastTransitionPhase
        // A fully overcast sky, phase 1, hides the glow.
        visible = visible && fog != 1f
        glow.visible = visible
        if (!visible) return

        val sunElevation = d.getSunElevation()
        var intensity = computeIntensity(horizonSample)
        val glowTemperature = 4500f
        var glowColor = c.light.kelvinToRgb(glowTemperature)
        val glowAlphaPart = (glowColor shr 24 and 0xff).toFloat()
        // A nonzero top byte of the 4500 K color is mapped from 180 to 255 onto 1 to 0; a zero
        // byte gives factor 1.
        val glowClearFactor = if (glowAlphaPart > 0f) Mapper.map(glowAlphaPart, 180f, 255f, 1f, 0f) else 1f
        var alpha = brightnessCurve.evaluate(sunElevation) as Float * 0.8f * intensity * glowClearFactor
        // Fog counts double and is capped at 1, e.g. fog 0.25 halves alpha and fog 0.5 zeroes it.
        val fogF = 1f.coerceAtMost(fog * 2)
        alpha *= 1 - fogF
        // The sun alpha is mapped onto [0.1, 1] before it scales the glow.
        alpha *= d.getSunAlpha() * 0.9f + 0.1f
        val scale = alphaCurve.evaluate(sunElevation) as Float
        // Scale is the elevation ramp times the model scale times 15.
        glow.scaleX = scale * d.getScale() * 15
        glow.scaleY = scale * d.getScale() * 15
        glow.x = x
        glow.y = y

        ColorConvert.toHsv(d.getSunColor(), tmpColor)
        // HSV value is multiplied by 1 - 2 * fog, e.g. fog 0.25 halves the tint's brightness.
        tmpColor.value = tmpColor.value * (1f - fog * 2)
        val tintColor = ColorConvert.toRgb(tmpColor)
        val mat = stage.worldMatrix
        ColorTransforms.applyTint(mat, tintColor, glowColor, alpha)
        glow.setColorTransform(mat)
    }

    override fun doStageAdded() {
        // The listener is added on stage entry, with an immediate refresh, and removed on stage
        // exit, so refresh runs only while staged.
        view.getSkyModel().onChange.add(listener)
        refresh()
    }

    override fun doStageRemoved() {
        view.getSkyModel().onChange.remove(listener)
    }

    override fun setVisible(value: Boolean) {
        if (enabled == value) return
        enabled = value
        super.setVisible(value)
    }

}
