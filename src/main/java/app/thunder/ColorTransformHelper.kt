package app.thunder

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.MomentWeather

/**
 * The landscape context: the moment (sun, season, weather) a landscape shows and the stage it is
 * drawn on. Landscape parts and sounds read the moment from it.
 */
open class ColorTransformHelper(val momentModel: MomentModel, val stage: PixiStage) {
    fun getWeather(): MomentWeather = momentModel.weather

    /** The moment model under the name the weather readers use. */
    val weatherModel: MomentModel
        get() = momentModel

    /** The landscape's sounds; null for a landscape that plays none. */
    var soundContext: SoundContext? = null

    /** Dispatched when the lightning flash level changes, so the parts re-apply their light. */
    val onFlash = Signal<Any?>()

    fun onFlashChange() {
        onFlash.dispatch(null)
    }
}

/**
 * Scale of the landscape's vector art on this stage: the renderer's pixel scale.
 */
fun PixiStage.getVectorScale(): Float = renderer.pixelScale
