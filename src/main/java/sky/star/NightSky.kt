/*
 * Shows a texture layer built from the sky atlas's stars texture, plus a StarField, only when the
 * sky is not misty and the sun is low. The layer's alpha is faded by a night factor and by haze at
 * the part's height. Sky model changes for all or mist recompute visibility, while light-only
 * changes just refresh the alpha. Nothing is updated while disabled, and re-enabling recomputes
 * visibility.
 */
package sky.star

import app.rendering.TextureRendererFactory
import color.ColorSample
import teltebex.RenderOptions
import rs.lib.mp.event.DeltaEvent
import services.AppServices
import skyview.Sky
import skyview.SkyPart

class NightSky(sky: Sky) : SkyPart(sky) {
    private val sunMoon: TexturedActor
    private var dayFactor = 1f
    private val scratch = ColorSample()
    private var stars: StarField

    override fun doDispose() {
        super.doDispose()
        if (!sunMoon.isDisposed()) sunMoon.dispose()
    }

    override fun onPlayChanged(value: Boolean) {
        sunMoon.setPlay(value)
    }

    override fun onEnabledChanged(value: Boolean) {
        if (isDisposed) return

        sunMoon.setEnabled(value)
        // Changes are ignored while disabled, so the state is rebuilt on re-enable.
        if (value) updateVisibility()
    }

    override fun layoutSun() {
        applyLayout()
        sunMoon.setY(height)
        sunMoon.setSheetSize(width.toInt(), height.toInt())
    }

    fun getStars(): StarField {
        return stars
    }

    private fun getSunFactor(): Float {
        val f = sky.model.astro.getSunMoonState().sun.elevation.toFloat()
        // The factor is 0 at an elevation of 1° or above and 1 at -15° or below, and linear
        // between. For example, -7° gives 8/16 = 0.5.
        if (f >= 1f) return 0f
        if (f <= -15f) return 1f
        return 1 * (1 - f) / 16f
    }

    private fun updateVisibility() {
        var show: Boolean = !sky.isMisty
        // Mist hides only the layer, and the stars keep their previous visibility.
        if (!show) sunMoon.setVisible(show)
        else {
            updateDayFactor()
            show = dayFactor > 0f
            sunMoon.setVisible(show)
            stars.setVisible(show)
            if (!show) return
            // The alpha is only refreshed while the layer is shown.
            updateSunAlpha()
        }
    }

    private fun updateDayFactor() {
        dayFactor = getSunFactor()
    }

    private fun updateSunAlpha() {
        val height = height
        if (height.isNaN()) return

        val sample = sky.hazeRamp.sampleAt(height, scratch)
        // With dayFactor 0.5 and a haze alpha of 0.4, the alpha is 0.3.
        sunMoon.setAlpha(dayFactor * (1f - sample.alpha))
    }

    override fun onSkyModelChanged(value: DeltaEvent) {
        if (!isEnabled) return

        val delta = value.delta as RenderOptions
        if (delta.all || delta.mist) updateVisibility()
        else {
            val contextDelta = delta.contextDelta
            if (contextDelta != null && contextDelta.light) updateSunAlpha()
        }
    }

    init {
        // the stars of the sky's own stage (the program may have several, each on its own thread)
        sunMoon = TextureRendererFactory.createShadowLayer((sky.context.stage as AppServices).assets.skyAtlas.starsTexture)
        // Stays hidden until updateVisibility first runs.
        sunMoon.setVisible(false)
        sunMoon.setEnabled(isEnabled)
        sunMoon.setPlay(isPlay())
        addChild(sunMoon)
        stars = StarField(sky)
        addChild(stars)
    }

    companion object
}
