/*
 * Wraps a display object as an actor placed in a LandscapeView3, taking its projector, colour
 * context, weather and scale from that view. Its own playback runs only while the view's context
 * is playing and simulation playback is off, and updatePlayState recomputes this whenever either
 * side changes. Adding the actor to the stage subscribes it to the context's play changes and
 * takes the renderer's ticker. Removal stops play, unsubscribes and drops the ticker before the
 * base class finishes.
 */
package yo.lib.mp.gl.landscape.actor

import app.thunder.ColorTransformHelper
import landscape.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayContainer as Container
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.weather.MomentWeather

/**
 * checkNotNull makes a null display object fail with IllegalStateException at construction.
 */
open class LandscapeActor(
    var landscapeView: LandscapeView3,
    c: DisplayObject?
) : ActorObject(checkNotNull(c)) {

    init {
        // Without a projector on the view the actor is given null rather than failing.
        setProjector(if (landscapeView.hasProjector()) landscapeView.projector else null)
    }

    /** The actor's picture as a container (its parts are looked up by name in it). */
    open val container: Container
        get() = content as Container

    @JvmName("getContainerFn") fun getContainer(): Container = container

    /** The picture stands where the actor's world position projects. */
    override val isWorldPositioned: Boolean
        get() = true

    val context: ColorTransformHelper
        get() = landscapeView.context

    override fun getDistanceMeters(): Float {
            // When the base distance is NaN, depth is converted from pixels: worldZ 500 with 50
            // pixels per meter gives 10.
            if (super.getDistanceMeters().isNaN()) {
                return worldZ / landscapeView.projector.pixelsPerMeter
            }
            else
                return super.getDistanceMeters()
        }

    val landscapeVectorScale: Float
        get() = landscapeView.globalScale

    open val weather: MomentWeather
        get() = landscapeView.context.getWeather()

    override var isPlaySimulation: Boolean
        get() = super.isPlaySimulation
        set(doPlaySimulation: Boolean) {
            super.isPlaySimulation = doPlaySimulation
            updatePlayState()
        }


    override fun doStageAdded() {
        super.doStageAdded()
        updatePlayState()
        val c = landscapeView.context
        c.getOnPlayChange().add(onStagePlayChange)
        setTicker(c.renderer.ticker)
    }

    override fun doStageRemoved() {
        val landscapeView: LandscapeView3 = landscapeView
        setPlay(false)
        landscapeView.context.getOnPlayChange().removeEventListener(onStagePlayChange)
        setTicker(null)
        super.doStageRemoved()
    }

    private val onStagePlayChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (!isDisposed) {
                handleStagePlayChange()
            }
        }
    }

    private fun handleStagePlayChange() {
        updatePlayState()
    }

    private fun updatePlayState() {
        // Example: a playing context with simulation on gives setPlay(false).
        setPlay(landscapeView.context.isPlay() && !isPlaySimulation)
    }

    private var isInsideStageAdded:Boolean = false
}
