/*
 * Keeps a mood value in the range 0 to 1 for a character and turns it into behaviour hints.
 * updateFromWeather resets the mood from the current weather. addMood and reduceMood nudge it, and
 * decay pulls it back toward 0.51 over time. getMoodLevel splits the mood into four bands, and
 * nextState, getMoodScale and getPulse read those bands. The other checks report weather,
 * time-of-day and sunset conditions from the view's context.
 */
package app.character

import core.Clock
import core.DebugFlags
import app.gfx.Vec3
import landscape.LandscapeView3
import math.MathUtils
import rs.lib.mp.pixi.SolidRect
import app.landscape3.SummerLandscape
import time.TimeUtils
import kotlin.math.exp
import kotlin.math.pow
import kotlin.random.Random

class MoodTracker(private val view: LandscapeView3) {
    /**
     * Seeded from the clock on first use; it also sets the starting mood to a random value in [0,
     * 1).
     */
    private val modelLazy = lazy { Random(Clock.now()) }
    private var mood: Float
    /**
     * Set on the first daytime call at or before hour 10, so checkDawn reports true only once per
     * morning.
     */
    private var dawnFlag = false
    private var counter = 0

    private fun getModel() = modelLazy.value

    init {
        mood = getModel().nextFloat()
    }

    /**
     * Debug-only bar showing the avatar's mood as a width of mood * 100 and a red-to-green colour.
     * At mood 0.25 the exponent is 1.2, giving about (0.708, 0.189) before normalizing, so red
     * dominates. When the avatar is flipped (scaleX < 0), the bar is anchored to the right edge.
     */
    private fun updateMoodIndicator() {

        val landscape = view.getLandscape()
        val summer = if (landscape is SummerLandscape) landscape else null ?: return
        val indicator = summer.getActorManager().findAvatar() ?: return
        val rect = indicator.getChildByNameOrNull("mood_indicator", true) as? SolidRect
        if (rect == null) {
            return
        }
        val controller = indicator.getScript() as? CharacterScript ?: return
        val mood = controller.getMoodTracker().mood
        val interpolationPower = if (mood > 0.5) 0.5f else 1.2f
        val preference = Vec3((1 - mood).pow(interpolationPower), mood.pow(interpolationPower), 0f)
        preference.normalizeTo(1f)
        rect.setColor(preference.toRgb())
        rect.setWidth(mood * 100)
        if (indicator.getScaleX() < 0) {
            rect.setX(100 - rect.getWidth())
        } else {
            rect.setX(0f)
        }
        rect.updateTransform()
    }

    fun addMood(y: Float) {
        // Negative amounts are ignored and the result is capped at 1.
        this.mood += y.coerceAtLeast(0f)
        if (this.mood > 1f) this.mood = 1f
    }

    fun getMoodScale(): Float {
        return MathUtils.mapToUnit(mood, 0.5f, 1f) + MathUtils.mapToUnit(mood, 0.1f, 0f)
    }

    fun nextState(): Int {
        // The counter alternates the even and odd ticks used by bands 1 and 2. Band 1 returns 2 on
        // every call below mood 0.25 and otherwise every other call; band 2 returns 1 every other
        // call; band 3 always returns 1.
        counter++
        val level = getMoodLevel()
        when (level) {
            0 -> return 0
            1 -> return if (mood < 0.25f || isEvenTick()) 2 else 0
            2 -> return if (isEvenTick()) 1 else 0
            3 -> return 1
        }
        return 0
    }

    private fun isEvenTick(): Boolean {
        return counter % 2 == 0
    }

    fun getPulse(): Float {
        return MathUtils.mapToUnit(mood, 0.5f, 0f)
    }

    /**
     * Bands: below 0.1 is 0, below 0.5 is 1, below 0.9 is 2, and otherwise 3.
     */
    fun getMoodLevel(): Int {
        return if (mood < 0.1f) 0
        else if (mood < 0.5f) 1
        else if (mood < 0.9f) 2
        else 3
    }

    fun getMood(): Float {
        return mood
    }

    fun isMaxMood(): Boolean {
        return getMoodLevel() == 3
    }

    fun isClearSky(): Boolean {
        val sky = view.getContext().getWeather().sky
        val precipitation = sky.precipitation
        val clouds = sky.clouds.getValue()
        return !precipitation.isPrecipitation() && clouds == "clear"
    }

    fun checkDawn(): Boolean {
        if (view.getContext().daylight.isNight()) {
            dawnFlag = false
            return false
        }
        val h = TimeUtils.getHour(view.getContext().moment.getLocalTime())
        if (h <= 10) {
            if (dawnFlag) return false
            dawnFlag = true
            return true
        }
        dawnFlag = false
        return false
    }

    fun isNiceWeather(): Boolean {
        val h = TimeUtils.getHour(view.getContext().moment.getLocalTime())
        val sky = view.getContext().getWeather().sky
        val precipitation = sky.precipitation
        // True only without precipitation or overcast, above 16 degrees, and between hours 10 and
        // 18 inclusive.
        return !precipitation.isPrecipitation() && !sky.isOvercast() && view.getContext().getWeather().temperature.getValue() > 16 && 10 <= h && h <= 18
    }

    fun isSunsetWatching(): Boolean {
        val w = view.getContext().getWeather()
        val precipitation = view.getContext().getWeather().sky.precipitation
        val clouds = w.sky.clouds.getValue()
        val cloudsQualifies = listOf("clear", "fair", "partlyCloudy").contains(clouds)
        val temp = w.temperature.getValue()
        val temperatureQualifies = temp in 16f..38f
        return view.getContext().getAstro().isSunsetWatchingTime() && !precipitation.isPrecipitation() && cloudsQualifies && temperatureQualifies
    }

    fun updateFromWeather() {
        val weather = view.getContext().getWeather()
        val sky = weather.sky
        val precipitation = sky.precipitation
        val visibility = weather.visibility.resolveDistance()
        val density = if (precipitation.isPrecipitation()) precipitation.getDensity() else 0f
        val clouds = weather.sky.clouds.getValue()

        // Rain above density 0.1 gives [0.1, 0.4) when light and [0, 0.1) when heavy. Good
        // conditions give [0.9, 1) under clear or fair sky, else [0.5, 1). Fog scales with
        // visibility, so 1000 gives 0.3 + 0.5 * 0.2 = 0.4. In any other case the mood is kept.
        if (precipitation.isPrecipitation() && !precipitation.isSnow() && density > 0.1f) {
            mood = if (density < 0.5) {
                0.1f + getModel().nextFloat() * 0.3f
            } else {
                getModel().nextFloat() * 0.1f
            }
        } else if ((precipitation.isSnow() || !sky.isOvercast()) && visibility > 2000 && weather.temperature.getValue() <= 38 && weather.wind.speed.getValue() <= 12) {
            mood = if (density <= 0.1f && (clouds == "clear" || clouds == "fair")) 0.9f + getModel().nextFloat() * 0.1f else getModel().nextFloat() * 0.5f + 0.5f
        } else if (visibility <= 2000) {
            mood = 0.3f + (visibility / 2000) * 0.2f
        }

        if (view.getContext().getSeason().getSeasonId() == "autumn") {
            // Autumn scales the mood by a random factor in (0.9, 1].
            mood *= (1 - getModel().nextFloat() * 0.1f)
        }
    }

    fun reduceMood(y: Float) {
        mood -= y.coerceAtLeast(0f)
        // Floored at 0; negative amounts are ignored.
        if (mood < 0) mood = 0f
    }

    companion object {
        private const val MS_FACTOR = 0.012f
    }

    fun decay(dt: Float) {
        val eventualMood = 0.51f
        // Exponential approach to 0.51. For example, dt = 100 gives a factor of exp(-1.2) ≈ 0.301,
        // so a mood of 1 becomes about 0.657.
        mood = eventualMood + exp(-MS_FACTOR * dt) * (mood - eventualMood)
        if (DebugFlags.debug) {
            updateMoodIndicator()
        }
    }

}
