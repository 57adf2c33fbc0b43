/*
 * Holds the sound layer's shared state: a snapshot of sun, season, weather and precipitation that
 * update copies from the landscape context, plus lists of the loops, players and pools registered
 * by the sound effects. Effects read the snapshot in their own update, so this update runs first.
 * setPaused and dispose walk every registered item, letting one call pause or release all sounds
 * together.
 */
package yo.lib.mp.gl.sound

import audio.Metrics
import audio.SoundLoop
import audio.SoundPlayer
import audio.SpriteRenderer
import app.thunder.ColorTransformHelper
import app.thunder.getVectorScale
import timer.Scheduler
import yo.lib.mp.model.weather.MomentWeather

class SoundContext(soundManager: Metrics, private val landscapeContext: ColorTransformHelper) {

    public var scheduler: Scheduler? = null
    public var soundManager: Metrics
    public var weather: MomentWeather? = null
    private var landscapeVectorScale = 0.0f

    init {
        this.soundManager = soundManager
    }


    public var sunHeight = 0.0
    public var seasonId: String? = null
    public var sunRising = false
    public var temperature = 0.0f
    public var windSpeed = 0.0f
    private val loops = ArrayList<SoundLoop>()
    private val players = ArrayList<SoundPlayer>()
    private val pools = ArrayList<SpriteRenderer>()

    /**
     * "naked" counts as winter alongside "winter".
     */
    public val isWinter: Boolean
        get() = "winter" == seasonId || "naked" == seasonId

    public var precipitationType: String? = null

    public fun addPlayer(player: SoundPlayer) {
        players.add(player)
    }

    public fun addLoop(loop: SoundLoop) {
        loops.add(loop)
    }

    public fun addPool(pool: SpriteRenderer) {
        pools.add(pool)
    }

    public fun dispose() {
        // After dispose the scheduler is null, so requireChannel and the effects' checkNotNull
        // calls throw.
        scheduler?.clear()
        scheduler = null
        for (loop in loops) {
            loop.dispose()
        }
        loops.clear()
        for (player in players) {
            player.dispose()
        }
        players.clear()
        for (pool in pools) {
            pool.dispose()
        }
        pools.clear()
    }

    public fun update() {
        val model = landscapeContext.momentModel
        sunHeight = model.astro.getSunMoonState().sun.elevation
        seasonId = model.day.getSeasonId()
        sunRising = model.astro.isSunRising
        landscapeVectorScale = landscapeContext.stage.getVectorScale()
        var weather = landscapeContext.getWeather()
        this.weather = weather
        temperature = weather.temperature.getValue()
        windSpeed = weather.wind.speed.getValue()
        // This is reset on each update so only current rain or hail leaves an intensity, which
        // BirdSound compares with "light".
        precipitationType = null
        var precipitation = weather.sky.precipitation
        if (precipitation.isRain() || precipitation.isHail()) {
            precipitationType = precipitation.intensity
        }

    }

    public fun requireChannel(): Scheduler {
        return scheduler ?: throw IllegalStateException("Required value was null.")
    }

    public fun setPaused(paused: Boolean) {
        scheduler?.setPaused(paused)
        for (loop in loops) {
            // Loops and pools take a play flag, so the paused flag is inverted for them.
            loop.setPlay(!paused)
        }
        for (player in players) {
            player.setPaused(paused)
        }
        for (pool in pools) {
            pool.setPlay(!paused)
        }
    }

}
