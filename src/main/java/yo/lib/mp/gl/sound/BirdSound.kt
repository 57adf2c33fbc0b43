/*
 * Schedules random bird tweets from the sun height, precipitation, temperature, wind and season
 * held in the sound context. update derives a gap scale, stored as volume, where NaN means
 * silence. Each change cancels the pending task and starts a new self-repeating chain in which
 * every task plays one pooled tweet and schedules the next.
 */
package yo.lib.mp.gl.sound

import audio.Metrics
import math.MathUtils
import math.NumberText
import random.Random2
import timer.ScheduledTask
import sampling.RandomUtils

class BirdSound(context: SoundContext) : SoundComponent(context) {

    fun update() {
        val c = soundContext
        val sunHeight = c.sunHeight
        var volume = Float.NaN
        if (!sunHeight.isNaN() && sunHeight > 0) {
            // Sun height 0 maps to 10 and 8 maps to 1; the value later stretches the gap between
            // tweets, so a higher sun gives more frequent tweets.
            volume = 1 * MathUtils.mapRange(sunHeight.toFloat(), 0f, 8f, 10f, 1f)
        }
        val precipitation = c.precipitationType
        if (precipitation != null) {
            // Light rain or hail doubles the gap; any other intensity silences the birds.
            volume = if (precipitation == "light") volume * 2 else Float.NaN
        }
        if (c.temperature < 0) {
            volume = Float.NaN
        }
        if (c.windSpeed > 12) {
            volume = Float.NaN
        }
        if (!volume.isNaN() && (c.seasonId == "winter" || c.seasonId == "naked")) {
            volume = Float.NaN
        }

        // NaN never equals NaN, so a silent result always reaches the cancel step.
        if (this.volume == volume) return
        this.volume = volume
        val player = player
        if (player != null) {
            checkNotNull(soundContext.scheduler).cancel(player)
        }
        if (!volume.isNaN()) {
            scheduleSound()
        }
    }

    private fun scheduleSound() {
        val rnd = Random2.generator
        val interval: Long =
            if (rnd.nextFloat() < 0.01f) (Random2.generator.nextFloat() * 20000).toLong() else (Random2.generator.nextFloat() * 5000 * volume).toLong()
        val variant: Int =
            if (rnd.nextFloat() < 0.98) tweetIndices[RandomUtils.randomInt(0, tweetIndices.size - 1)] else if (rnd.nextFloat() < 0.7) 15 else 5
        val soundName = "multi_tweet-" + NumberText.toText(variant)
        var repeatCount = 0
        if (variant != 5) {
            val p = Random2.generator.nextFloat()
            if (p < 0.3f) {
                repeatCount = RandomUtils.randomInt(2, 5) - 1
            }
            // Checked after the 0.3 case so the rarer long run overrides it.
            if (p < 0.02f) {
                repeatCount = RandomUtils.randomInt(5, 8) - 1
            }
        }
        val task = object : ScheduledTask(interval) {
            override fun run() {
                player = null
                playPooled(soundName, repeatCount)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.scheduler).schedule(task)
        player = task
    }

    private fun playPooled(soundId: String, repeatCount: Int) {
        val name = "yolib/" + soundId
        var pan = RandomUtils.uniform(-1f, 1f)
        val k = 0.5f
        // Gives 0.02 to 0.12 before the master volume.
        var volume = (0.1f + k * Random2.generator.nextFloat()) * 0.2f
        volume *= Metrics.getVolume()
        pool.play(name, volume, pan, repeatCount)
    }

    private var volume = Float.NaN
    private var player: ScheduledTask? = null

    companion object {
        private val tweetIndices = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }

}
