package main

import app.thunder.ColorTransformHelper

/**
 * The landscape the main view shows: its context (moment, weather, forecast) and the renderer
 * that draws and animates it.
 */
class MainLandscape(private val context: ColorTransformHelper, private val locationModel: LocationModel? = null) {
    private val renderer = Renderer()

    fun getContext(): ColorTransformHelper = context

    /** The location model of the view that shows this landscape. */
    fun getLocationModel(): LocationModel = checkNotNull(locationModel) { "MainLandscape, no location model" }

    fun getRenderer(): Renderer = renderer

    inner class Renderer {
        private val animator = Animator()

        fun getAnimator(): Animator = animator
    }

    /** Moves the landscape's parts to a new moment; reset drops the transition and applies all at once. */
    inner class Animator {
        fun reset() {
            context.invalidateAll()
            context.apply()
        }
    }
}
