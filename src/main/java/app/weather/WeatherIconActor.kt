/*
 * Shows one weather icon frame taken from a fixed texture array, plus a cloud layer for
 * precipitation frames. setWeather picks the frame for a moment's weather and day time and stores
 * the precipitation chance. setIconIndex creates the two bitmaps lazily and swaps their textures
 * afterwards. The chance becomes an alpha applied to both bitmaps, and an index of -1 or
 * UNSUPPORTED hides the actor.
 */
package app.weather

import crash.CrashReporter as ErrorReporter
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.getHeight
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.TextureRegion
import scene.CachedLayoutObject
import services.AppServices
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

class WeatherIconActor(private val subTextures: Array<TextureRegion>) : CachedLayoutObject() {
    private var timestamp: Long = 0

    private var iconView: Bitmap2? = null
    private var precipitationCloudView: Bitmap2? = null
    var iconIndex: Int = -1
        private set
    private var precipitationChance = Float.NaN

    fun getTimestamp(): Long {
        return timestamp
    }

    fun setTimestamp(value: Long) {
        timestamp = value
        // A zero timestamp is still stored, but it is reported to the crash reporter as an
        // exception.
        if (value == 0L) {
            ErrorReporter.logException(java.lang.IllegalStateException("value is 0"))
        }
    }

    fun getPrecipitationChance(): Float {
        return precipitationChance
    }

    fun setPrecipitationChance(value: Float) {
        // Skips recomputing the alpha when unchanged; NaN never equals NaN, so setting NaN always
        // reapplies it.
        if (precipitationChance == value) return
        precipitationChance = value
        applyPrecipitationAlpha()
    }

    val precipitationIntensityName: String
        get() = WeatherIcon.findPrecipitationIntensity(iconIndex)

    fun setWeather(weather: MomentWeather, dayTime: Boolean) {
        setIconIndex(AppServices.getInstance().getWeatherIconPicker().pickForDayTime(weather, dayTime))
        setPrecipitationChance(
            if (weather.sky.precipitation.have()) weather.sky.precipitation.probability else Float.NaN
        )
    }

    fun setIntensity(value: String) {
        setIconIndex(WeatherIcon.pickFrameIndexForIntensity(iconIndex, value))
    }

    private fun setIconIndex(i: Int) {
        // With no icon set and none requested, nothing changes, not even visibility.
        if (iconIndex == i && i == -1) return

        var visible = true
        if (i == WeatherIcon.UNSUPPORTED || i == -1) {
            visible = false
        }
        setVisible(visible)

        // Hiding leaves iconIndex and the bitmaps as they were, so a later call with the previous
        // frame only makes the actor visible again and returns at the next check.
        if (!visible) return

        if (iconIndex == i) return
        iconIndex = i
        var image = subTextures[i]
        var iconView = iconView

        // icon
        if (iconView == null) {
            // Created on the first visible frame; later frames only swap its texture.
            iconView = Bitmap2(image)
            iconView.setFiltering(2)
            this.addChild(iconView)
            this.iconView = iconView
        } else {
            iconView.setTexture(image)
        }
        iconView.setAlpha(1f)

        // precipitation cloud

        if (WeatherIcon.isPrecipitation(i)) {
            // The cloud bitmap is also created once, on the first precipitation frame.
            var cloud = precipitationCloudView
            if (cloud == null) {
                image = subTextures[WeatherIcon.PRECIPITATION_CLOUD]
                cloud = Bitmap2(image)
                cloud.setFiltering(2)
                this.addChild(cloud)
                this.precipitationCloudView = cloud
            }
            // Thunderstorm has its own cloud texture; every other precipitation frame uses the
            // plain precipitation cloud.
            val index = if (i == WeatherIcon.THUNDERSTORM) {
                WeatherIcon.THUNDERSTORM_CLOUD
            } else {
                WeatherIcon.PRECIPITATION_CLOUD
            }
            cloud.setTexture(subTextures[index])
            cloud.setVisible(true)
            applyPrecipitationAlpha()
        } else {
            precipitationCloudView?.setVisible(false)
        }
        // Size follows the icon bitmap only, so the cloud layer never changes the layout size.
        setSize(iconView.getWidth(), iconView.getHeight())
    }

    private fun applyPrecipitationAlpha() {
        // The same alpha goes to icon and cloud; either may still be null before the first visible
        // frame.
        val alpha = WeatherIcon.computePrecipitationChanceAlpha(precipitationChance)
        iconView?.setAlpha(alpha)
        precipitationCloudView?.setAlpha(alpha)
    }

    companion object
}
