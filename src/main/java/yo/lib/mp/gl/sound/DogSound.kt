/*
 * Keeps one chain of dog barks going at random: each task waits up to 60000, plays a random clip
 * from dog-1 to dog-10 through the pool, then schedules the next.
 */
package yo.lib.mp.gl.sound

import audio.Metrics
import math.NumberText
import random.Random2
import timer.ScheduledTask
import sampling.RandomUtils

class DogSound(soundContext: SoundContext) : SoundComponent(soundContext) {

    fun update() {
        // A pending task means the chain is already running, so repeated update calls never start
        // a second one.
        if(player != null) {
            return
        }
        scheduleSound()
    }

    private fun scheduleSound() {
        val interval: Long = (60 * 1000 * Random2.generator.nextFloat()).toLong()
        val soundName: String = getSoundName(RandomUtils.randomInt(1, maxInterval))
        val task = object : ScheduledTask(interval) {
            override fun run() {
                player = null
                startSound(soundName)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.scheduler).schedule(task)
        player = task
    }

    private fun startSound(soundId: String) {
        var name = "yolib/" + soundId
        var pan = RandomUtils.uniform(-1f, 1f)
        // The range 0.1 to 0.3 is scaled by 0.1 to give 0.01 to 0.03 before the master volume.
        var volume: Float = 0.1f + 0.2f * Random2.generator.nextFloat()
        val k = 0.1f
        volume *= k
        volume *= Metrics.getVolume()
        pool.play(name, volume, pan, 0)
    }

    fun getSoundName(i: Int): String {
        return "dog-" + NumberText.toText(i)
    }

    private var counter = 1
    private val maxInterval = 10
    private var player: ScheduledTask? = null

}
