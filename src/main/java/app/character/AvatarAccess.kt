package app.character

import app.gfx.Vec3
import app.landscape.spine.SpineBodyController
import app.landscape3.WalkingActor
import landscape.LandscapeView
import landscape.LandscapeView3
import p3.Callback4
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.landscape3.Scene
import app.landscape3.SummerLandscape
import app.thunder.ColorTransformHelper
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.time.Moment
import time.TimeUtils
import yo.lib.mp.model.weather.MomentWeather

// The landscape, its weather and time as the avatar and its mood read them.

/** The village's layer of life, where its actors are. */
internal fun SummerLandscape.getActorManager(): Scene = life

/** The player's character (the fisherman), once loaded. */
internal fun Scene.findAvatar(): app.actor.DeferredBodyActor? = playerActor

internal fun ActorObject.getScript(): script.YachtMover? = script

internal fun Vec3.normalizeTo(length: Float) = setLength(length)

internal fun SolidRect.setWidth(value: Float) {
    width = value
}

internal fun SolidRect.getWidth(): Float = width

internal val ColorTransformHelper.daylight: ColorTransformHelper.DayNight
    get() = dayNight

internal fun ColorTransformHelper.DayNight.isNight(): Boolean = isNight

internal fun ColorTransformHelper.getSeason(): ColorTransformHelper.SeasonInfo = getSeasonInfo()

/** The local time of the moment (ms). */
internal fun Moment.getLocalTime(): Long = getLocalTimeMs()

/** The hour (0..23) of the day of [time] (ms). */
internal fun TimeUtils.getHour(time: Long): Int = (Math.floorMod(time, 86_400_000L) / 3_600_000L).toInt()

/** The clouds ("clear", "fair", ...) as they are. */
internal fun String?.getValue(): String? = this

internal fun MomentWeather.Sky.isOvercast(): Boolean = isOvercast

internal fun MomentWeather.Precipitation.isSnow(): Boolean = mode == "snow"

/** How dense the fall is: 0.3 light, 0.5 regular, 0.8 heavy (0 when nothing falls). */
internal fun MomentWeather.Precipitation.getDensity(): Float = when (intensity) {
    null -> if (have()) 0.5f else 0f
    "light" -> 0.3f
    "heavy" -> 0.8f
    else -> 0.5f
}

/** How far one sees (m); 10 km when the weather does not say. */
internal fun MomentWeather.Value.resolveDistance(): Float = if (value.isNaN()) 10000f else value

/** The landscape the view shows. */
internal fun LandscapeView3.refreshViews(): LandscapeView = getLandscape()

/** A skeleton drawn by [stage]'s renderer. */
internal fun SpineObject(stage: PixiStage): SpineObject = SpineObject(stage.renderer)

/** Listens to the entry's events on [stage]'s renderer. */
internal fun SpineTrackEntry.setListener(stage: PixiStage, lambda: Callback4) = setListener(stage.renderer, lambda)

// An item the avatar carries (WalkingActor.Attachment) by the names the avatar gives its values.

internal val WalkingActor.Attachment.angle: Float
    get() = angBias
internal val WalkingActor.Attachment.startX: Float
    get() = sx
internal val WalkingActor.Attachment.startY: Float
    get() = sy
internal val WalkingActor.Attachment.offsetX: Float
    get() = x
internal val WalkingActor.Attachment.offsetY: Float
    get() = y
internal val WalkingActor.Attachment.framePosition: Float
    get() = mixDuration
internal val WalkingActor.Attachment.spineObject: SpineObject?
    get() = obj

/** The directory of the skeleton's files (see setDirectory). */
internal fun SpineBodyController.setDirName(name: String) = setDirectory(name)

internal fun SpineBodyController.setSkeletonNames(names: Array<String>) = setSkeletonFiles(names)
