package app.creature

import app.armature2.ArmatureFactoryCache as ArmatureFactoryCollection
import landscape.LandscapeView
import landscape.LandscapeView3
import yo.lib.mp.model.weather.MomentWeather

/**
 * Holds the landscape and weather for actors; all three references may be null and start unset.
 */
abstract class ActorContext {
    @get:JvmName("landscapeValue") @set:JvmName("landscapeSet")
    var landscape: LandscapeView3? = null
    private var landscapeView: LandscapeView? = null
    @get:JvmName("weatherValue") @set:JvmName("weatherSet")
    var weather: MomentWeather? = null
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

    /** The roads the actors walk (e.g. a street scene's streets and avenues). */
    var roads: List<*>? = null
        private set

    fun setLandscapeInfo(value: List<*>?) {
        roads = value
    }

    /** Takes the armature factories of [task], the finished task that loaded them (TownActorsLoadTask). */
    fun setArmatureFactoryCollection(task: rs.lib.mp.task.Task) {
        armatureFactoryCollection = (task as welrivex.TownActorsLoadTask).armatureFactory
    }
}
