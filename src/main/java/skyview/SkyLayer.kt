package skyview

import rs.lib.mp.event.DeltaEvent

/**
 * A full-size layer of the sky view (cloud rows, the overcast deck): it redraws (doUpdate) on
 * layout after refresh, hears of model changes (onSkyChanged) and of being shown
 * (onVisibleChanged), and reads the sky's geometry and light limits from [skyInfo].
 */
open class SkyLayer(sky: Sky) : SkyPart(sky) {
    val skyInfo = SkyInfo()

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
    }
}
