package app.thunder

import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.MomentWeather

/**
 * The landscape context: the moment (sun, season, weather) a landscape shows and the stage it is
 * drawn on. Landscape parts and sounds read the moment from it.
 */
open class ColorTransformHelper(val momentModel: MomentModel, val stage: PixiStage) {
    fun getWeather(): MomentWeather = momentModel.weather
}

/**
 * Scale of the landscape's vector art on this stage: the renderer's pixel scale.
 */
fun PixiStage.getVectorScale(): Float = renderer.pixelScale
