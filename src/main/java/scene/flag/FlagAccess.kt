package scene.flag

import app.thunder.ColorTransformHelper
import landscape.LandscapePart
import landscape.LandscapeView
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.MpEventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.task.Task
import yo.lib.mp.model.location.Location

// Values of the landscape, its context, textures and signals as the flag reads them (as getters).

internal fun LandscapePart.getAppliedPseudoZ(): Float = appliedPseudoZ

internal fun ColorTransformHelper.getLocation(): Location = location

internal fun ColorTransformHelper.getWindSpeed(): Float = windSpeed

internal fun ColorTransformHelper.isPlaying(): Boolean = isPlay()

/** The landscape waits for [task] among its content loads. */
internal fun LandscapeView.trackTask(task: Task) = addTask(task)

/** Runs [block] on the renderer's thread, before its next frame is drawn. */
internal fun MpPixiRenderer.post(block: () -> Unit) = postRenderTask(block)

internal fun MpTexture.getWidth(): Int = width

internal fun MpTexture.getHeight(): Int = height

internal fun MpTexture.isDisposed(): Boolean = disposed

internal fun Signal<*>.add(listener: MpEventListener) = addListener(listener)

internal fun Signal<*>.remove(listener: MpEventListener) = removeListener(listener)

/** Adds a listener that hears the next event only. */
internal fun Signal<*>.once(listener: EventListener<*>) = addOnce(listener)
