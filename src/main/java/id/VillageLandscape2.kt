package id

import app.thunder.ColorTransformHelper
import landscape.LandscapeView
import services.AppServices

/**
 * The window's scene: the stage its UI draws on and the landscape shown there. Listeners hear the
 * scene's color transforms (the light of the moment).
 */
abstract class VillageLandscape2 {
    private var colorTransformListener: ((ColorTransformHelper) -> Unit)? = null

    fun setColorTransformListener(listener: ((ColorTransformHelper) -> Unit)?) {
        colorTransformListener = listener
    }

    /** Tells the listener the scene's new color transform. */
    protected fun dispatchColorTransform(helper: ColorTransformHelper) {
        colorTransformListener?.invoke(helper)
    }

    /** The stage services the UI draws with (its atlas). */
    abstract fun getUiManager(): AppServices

    abstract fun getLandscape(): LandscapeView
}
