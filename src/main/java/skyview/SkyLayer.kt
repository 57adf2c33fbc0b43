package skyview

import color.ColorUtils
import rs.lib.mp.event.DeltaEvent

/**
 * A full-size layer of the sky view (cloud rows, the overcast deck): it redraws (doUpdate) on
 * layout after refresh, hears of model changes (onSkyChanged) and of being shown
 * (onVisibleChanged), and reads the sky's geometry and light limits from [skyInfo].
 */
open class SkyLayer(sky: Sky) : SkyPart(sky) {
    val skyInfo = SkyInfo()

    /** The sky's own gradient as the layers draw over it. */
    val skyRenderer = SkyRenderer()

    /** True once the layer is on stage and has a size to draw in. */
    val isReady: Boolean
        get() = stage != null && width > 0f && height > 0f

    /** Redraws the layer before the next frame. */
    fun refresh() {
        invalidate()
    }

    final override fun onModelChanged(e: DeltaEvent) {
        onSkyChanged(e)
    }

    final override fun onVisibilityChanged(value: Boolean) {
        onVisibleChanged(value)
    }

    final override fun onUpdate() {
        if (!isVisible) return
        doUpdate()
    }

    protected open fun onSkyChanged(e: DeltaEvent) {}
    protected open fun onVisibleChanged(visible: Boolean) {}
    protected open fun doUpdate() {}

    /** The sky's geometry and light limits as the layers read them. */
    inner class SkyInfo {
        /** How opaque the layer's clouds may be: 1 in a clear sky, 0 once overcast hides them. */
        fun maxAlpha(): Float = 1f - model.momentModel.weather.sky.overcastTransitionPhase

        /** The sky's horizon line, in sky units. */
        fun horizonY(): Float = model.horizonY / pixelScale()

        /** Where the ground starts (the bottom of the sky view), in sky units; NaN before layout. */
        fun groundY(): Float = if (sky.height > 0f) sky.height / pixelScale() else Float.NaN

        /** Pixels per sky unit. */
        fun pixelScale(): Float = model.getScale()
    }

    /** Reads the sky's gradient of the moment. */
    inner class SkyRenderer {
        private val ramp = ColorRamp()

        fun colorRamp(): ColorRamp = ramp
    }

    /**
     * The sky's gradient from the zenith ([topColor]) to the horizon ([bottomColor]), and the
     * range of its brightness (luma of the darker and the lighter end).
     */
    inner class ColorRamp {
        fun topColor(): Int = model.getSkyColor(0f)

        fun bottomColor(): Int = model.getSkyColor(255f)

        fun minAlpha(): Float = kotlin.math.min(ColorUtils.luma(topColor()), ColorUtils.luma(bottomColor()))

        fun maxAlpha(): Float = kotlin.math.max(ColorUtils.luma(topColor()), ColorUtils.luma(bottomColor()))
    }
}
