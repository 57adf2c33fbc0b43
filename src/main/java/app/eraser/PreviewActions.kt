/*
 * Gives PreviewFragment's state and steps (destroyed flag, moment init, GL preload end, sky
 * horizon, angle, mode) and PixiStage's size as package functions for the preview's posted
 * actions.
 */
package app.eraser

/** The preview's steps as its posted actions (LocationSelectAction, RefreshEditorAction, ColorFilterAction) run them. */
internal val PreviewFragment.isDestroyed: Boolean
    get() = destroyed

internal fun PreviewFragment.runMomentInit() = initMomentModel()

internal fun PreviewFragment.runPreloadFinish() = onGlPreloadFinish()

internal fun PreviewFragment.runSkyHorizonUpdate() = updateSkyHorizon()

internal fun PreviewFragment.getHorizonAngle(): Float = horizonAngle

internal fun rs.lib.mp.pixi.PixiStage.getWidth(): Int = width

internal fun rs.lib.mp.pixi.PixiStage.getHeight(): Int = height

/**
 * True in landscape orientation only, whatever the screen size.
 */
internal fun PreviewFragment.isWideLayout(): Boolean =
    resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

internal fun PreviewFragment.setMode(value: PreviewFragment.Mode) {
    mode = value
}
