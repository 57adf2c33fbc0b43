/*
 * Plays occasional animal calls with its own scheduler and sound pool rather than the shared sound
 * context, so callers pause, stop and dispose it directly. Kind 0 chooses horse neighs and snorts,
 * and kind 1 chooses cow moos. start begins a self-repeating chain in which each task plays one
 * call and schedules the next. Pausing affects both the scheduler and the pool.
 */
package yo.lib.mp.gl.sound

import audio.Metrics
import audio.SoundFactory
import audio.VolumeProvider
import random.Random2
import timer.ScheduledTask
import timer.Scheduler
import sampling.RandomUtils

class HorseSound constructor(soundManager: Metrics, private val kind: Int) {

    fun stop() {
        // Clearing the scheduler first ends the chain, so no task plays into the disposed pool.
        channel.clear()
        pool.dispose()
    }

    fun setPaused(localPaused: Boolean) {
        channel.setPaused(localPaused)
        pool.setPlay(!localPaused)
    }

    fun setVolumeProvider(volumeProvider: VolumeProvider?) {
        this.volumeProvider = volumeProvider
    }

    fun start() {
        val e = 15000f
        // Gaps are drawn up to twice this value, so they fall between 0 and 300000.
        interval = 10 * e;
        if (interval.isNaN()) return;
        scheduleSound();
    }

    /** The stereo pan (-1 left .. 1 right) follows [f], as with setVolumeProvider. */
    fun setPanFunction(f: VolumeProvider?) = setVolumeProvider(f)

    /** Plays (true) or pauses (false) the scheduled sounds. */
    fun setPlay(play: Boolean) = setPaused(!play)

    /** Plays [soundId] at once; nothing for null. */
    fun play(soundId: String?) {
        if (soundId != null) playNamed(soundId)
    }

    fun dispose() = stop()

    fun playNamed(soundId: String?) {
        val name = "yolib/" + soundId
        // The provider's result is the stereo pan, and without a provider the call plays centred;
        // volume is fixed at 0.05 of the master volume.
        val e = if (volumeProvider != null) volumeProvider!!.run() else 0f
        val k = 0.05f
        val volume = 1f * k * Metrics.getVolume()
        pool.play(name, volume, e, 0)
    }

    private var volumeProvider: VolumeProvider? = null
    private val channel = Scheduler()
    private val pool = SoundFactory.createPool(soundManager)
    private var interval = 0f
    private var player: ScheduledTask? = null

    private fun scheduleSound() {
        val rnd = Random2.generator
        val interval: Long = (rnd.nextFloat() * interval * 2).toLong()
        var soundName: String? = null
        when (kind) {
            0 -> {
                val p: Float = Random2.generator.nextFloat()
                soundName =
                    if (p < 0.05) "horse_neigh_long" else if (p < 0.2) RandomUtils!!.randomElement(
                        NEIGH_SOUNDS
                    ) else RandomUtils!!.randomElement(
                        SNORT_SOUNDS
                    )
            }

            1 -> soundName = RandomUtils!!.randomElement(MOO_SOUNDS)
        }
        // Cancelling any pending task keeps a single chain even if start is called again.
        if (player != null) channel.cancel(player!!)
        val task = object : ScheduledTask(interval) {
            override fun run() {
                player = null
                playNamed(soundName)
                scheduleSound()
            }
        }
        channel.schedule(task)
        player = task
    }

    companion object {
        private val SNORT_SOUNDS = arrayOf("horse_snort-01", "horse_snort-02", "horse_snort-03")
        private val NEIGH_SOUNDS = arrayOf("horse_neigh-01", "horse_neigh-02")
        private val MOO_SOUNDS = arrayOf("moo-01", "moo-02", "moo-03", "moo-04")

        /**
         * These return the stored arrays themselves, so writing into one changes what later picks
         * choose from.
         */
        public fun getMooSounds(): Array<String> {
            return MOO_SOUNDS;
        }

        public fun getNeighSounds(): Array<String> {
            return NEIGH_SOUNDS;
        }

        public fun getSnortSounds(): Array<String> {
            return SNORT_SOUNDS;
        }

        /** The horse's rare call: the long neigh. */
        fun getRareSounds(): Array<String> = arrayOf("horse_neigh_long")

        /** The horse's usual calls: neighs and snorts. */
        fun getCommonSounds(): Array<String> = NEIGH_SOUNDS + SNORT_SOUNDS

        /** The calls of kind 1 (the cow): moos. */
        fun getType1Sounds(): Array<String> = MOO_SOUNDS
    }

}
