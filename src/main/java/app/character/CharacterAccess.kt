package app.character

import app.actor.BodyActor
import app.obvomex.ObvoMexDog
import app.landscape3.Village2Landscape
import app.thunder.ColorTransformHelper
import landscape.LandscapeView
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.model.weather.MomentWeather

// Values of the landscape, its life layer and actors as the character scenes read them.

/** The life layer's container, where the walkers' skeleton actors live. */
val Village2Landscape.container: DisplayContainer
    get() = getContainer()

internal val BodyActor.bodyCon
    get() = getBodyCon()

internal fun SpineObject.isLoaded(): Boolean = isLoaded

internal fun MomentWeather.isRaining(): Boolean = sky.precipitation.isRain()

/** Whether the landscape is paused (not playing). */
internal class PauseControl(private val context: ColorTransformHelper) {
    fun isPaused(): Boolean = !context.isPlay()
}

internal val ColorTransformHelper.pauseControl: PauseControl
    get() = PauseControl(this)

/** The context of the landscape shown on the stage: its changes, light, weather and mode. */
private val PixiStage.landscapeContext: ColorTransformHelper
    get() = checkNotNull(findLandscape(this)) { "No landscape on the stage" }.context

private fun findLandscape(c: DisplayContainer): LandscapeView? {
    for (child in c.children) {
        if (child is LandscapeView) return child
        if (child is DisplayContainer) findLandscape(child)?.let { return it }
    }
    return null
}

internal val PixiStage.events: ColorTransformHelper
    get() = landscapeContext

internal val PixiStage.environment
    get() = landscapeContext.sky

internal val PixiStage.weather: MomentWeather
    get() = landscapeContext.getWeather()

internal val PixiStage.mode: Int
    get() = landscapeContext.mode

internal val MoodTracker.mood: Float
    get() = getMood()

internal val MoodTracker.moodLevel: Int
    get() = getMoodLevel()

internal val MoodTracker.pulse: Float
    get() = getPulse()

internal val MoodTracker.moodScale: Float
    get() = getMoodScale()

/** The scene's script went on after its start (it did not give up at once). */
internal val AvatarController.started: Boolean
    get() = isRunning

internal val app.actor.ActorBody.body: rs.lib.mp.pixi.DisplayObject
    get() = getBody()

internal val BodyActor.bodyController
    get() = getBodyCon()

internal val app.gfx.Vec3.values: FloatArray
    get() = components

internal val app.gfx.Vec3.data: FloatArray
    get() = components

internal val AvatarController.animTimeScale: Float
    get() = animationTimeScale()

/** The renderer whose thread hears the view's skeleton events. */
internal val landscape.LandscapeView3.thread: rs.lib.mp.pixi.MpPixiRenderer
    get() = renderer

internal val landscape.LandscapeView3.dispatcher: rs.lib.mp.pixi.MpPixiRenderer
    get() = renderer

internal fun landscape.LandscapeView3.getThread() = renderer.threadController

/** Brings the layer's layout up to date with its walkers. */
internal fun Village2Landscape.refresh() = relayout()

internal fun Village2Landscape.getChickenFlock() = chickenFlock

// The dog's walk as the stick game drives it.

internal val ObvoMexDog.isPassiveMode: Boolean
    get() = isPassiveMode()

internal val ObvoMexDog.isPrepared: Boolean
    get() = isPrepared()

internal val ObvoMexDog.stateId: Int
    get() = getStateId()

internal val ObvoMexDog.trackProgress: Float
    get() = getTrackProgress()

/** Told when the dog catches the stick. */
internal val ObvoMexDog.stickSignal: rs.lib.mp.event.Signal<Any?>
    get() = getEventDispatcher()

/** The dog brings the stick back to slot [index], by way of [detourIndex] or not. */
internal fun ObvoMexDog.queueStickReturn(index: Int, detourIndex: Int) = bringStick(index, detourIndex)

/** Drops the listeners of an earlier game before a new one listens. */
internal fun rs.lib.mp.event.Signal<*>.dispatchPending() = clear()

internal val app.actor.ActorBody.content: rs.lib.mp.pixi.DisplayObject
    get() = displayObject

/** How tired the mood makes the walker, 0..1 (its low-mood pulse). */
internal val MoodTracker.fatigue: Float
    get() = getPulse()

/** The landscape's light as the scenes read it: its ambient colour, and lighting a colour transform. */
internal class LightModel(private val context: ColorTransformHelper) {
    val ambient = Ambient()

    inner class Ambient {
        fun getColor(): Int = context.light.ambient
    }

    fun applyLight(ct: FloatArray, distance: Float, material: String) = context.updateColorTransform(ct, distance, material)
}

internal fun landscape.LandscapeView3.getLightModel() = LightModel(context)

