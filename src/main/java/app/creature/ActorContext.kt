package app.creature

import armature.ArmatureFactoryCollection
import landscape.LandscapeView
import landscape.LandscapeView3
import yo.lib.mp.model.weather.MomentWeather

/**
 * Holds the landscape and weather for actors; all three references may be null and start unset.
 */
abstract class ActorContext {
    private var landscape: LandscapeView3? = null
    private var landscapeView: LandscapeView? = null
    private var weather: MomentWeather? = null
    /**
     * Must be assigned before first read, or the read throws.
     */
    lateinit var armatureFactoryCollection: ArmatureFactoryCollection

    fun getLandscape(): LandscapeView3? {
        return landscape
    }

    fun getWeather(): MomentWeather? {
        return weather
    }

    fun setLandscapeView(value: LandscapeView?) {
        landscapeView = value
    }

    fun setLandscape(value: LandscapeView3?) {
        landscape = value
    }
}
