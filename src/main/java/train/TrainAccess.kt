package train

import app.gfx.Projector
import app.street.actor.WheeledActor
import app.thunder.ColorTransformHelper
import audio.Metrics
import audio.SpriteRenderer
import landscape.LandscapeView
import landscape.LandscapeView3
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.MpSignal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import services.StageAssets
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.random.Random

// Values of the landscape, the actors and the display tree as the train's files read them (as getters).

/** The shared pieces of the landscape's stage (textures, sprite trees). */
fun LandscapeView.getAssets(): StageAssets = yoStage.assets

/** The landscapes' common sprite tree (puffs, balloons...), as loaded. */
fun StageAssets.getTask(): StageAssets.SpriteTreeHolder = landscapeAtlas

fun LandscapeView3.getRoot(): LandscapeView3 = root

fun LandscapeView3.getProjector(): Projector = projector

val LandscapeView3.viewWidth: Int
    get() = getViewWidth()

/** The view's sounds: its landscape's context, whose [player] plays short sounds. */
val LandscapeView3.sound: ColorTransformHelper
    get() = context

/** Plays the landscape's short sounds; null while it has no sound context. */
val ColorTransformHelper.player: SpriteRenderer?
    get() = soundManager

fun ColorTransformHelper.getWindSpeed(): Float = windSpeed

fun LandscapeActor.getLandscapeVectorScale(): Float = landscapeVectorScale

fun LandscapeActor.getContext(): ColorTransformHelper = context

fun DisplayContainer.getChildren(): ArrayList<DisplayObject> = children

fun Train.getStateEvent(): MpSignal = stateEvent

fun Train.isStopped(): Boolean = stopped

fun MpSignal.add(listener: EventListener<*>) = addListener(listener)

fun MpSignal.remove(listener: EventListener<*>) = removeListener(listener)

/** Plays the sound [name] (under "yolib/") at [volume], panned by the actor's place on the screen. */
fun WheeledActor.playSound(name: String, volume: Float = 1f) = startSound(name, volume)

fun Van.setWidth(value: Float) {
    width = value
}

fun Van.setHeight(value: Float) {
    height = value
}

/** A number in [0, 1). */
fun Random.random(): Double = nextDouble()

/** The master volume (0..1) sounds are scaled by. */
fun Metrics.Companion.getScale(): Float = scale
