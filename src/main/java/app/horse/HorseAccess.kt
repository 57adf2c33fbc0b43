package app.horse

import animal.Horse
import audio.Metrics
import landscape.LandscapePart
import landscape.LandscapeView
import landscape.LandscapeView3
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.moment.MomentDay

// Values of the landscape, its parts and the display tree as the horse parts read them.

/** Sets how far the part stands from the viewer, in meters (its applied pseudo z). */
internal fun LandscapePart.setDistance(meters: Float) {
    appliedPseudoZ = meters
}

internal fun LandscapePart.getAppliedPseudoZ(): Float = appliedPseudoZ

/** The sound manager the part's sounds play in. */
internal val LandscapePart.soundContext: Metrics
    get() = metrics

internal val LandscapePart.isPlaying: Boolean
    get() = isPlaying()

/** The part's landscape context: the moment shown and the landscape. */
internal val LandscapePart.rsLibContext: PartContext
    get() = PartContext(this)

internal class PartContext(private val part: LandscapePart) {
    val moment: Moment
        get() = part.context.moment

    fun getLandscape(): LandscapeView = part.landscape
}

/** The season the landscape shows ("winter", "spring"...). */
internal val LandscapeView.seasonId: String
    get() = context.season

/** The day of the moment shown. */
internal val Moment.day: MomentDay
    get() = MomentDay().also { it.update(0.0, getTimeMs()) }

/** The width of the landscape view, in its own (scaled) coordinates. */
internal fun LandscapeView3.getWidth(): Float = getViewWidth().toFloat()

internal fun TextureRegion.getTexture(): MpTexture = texture

internal fun Horse.setScreenX(value: Float) {
    screenX = value
}

internal fun PixiStage.getWidth(): Float = width.toFloat()
