package sound

import audio.SoundFactory as AudioFactory
import audio.Metrics
import audio.SpriteRenderer
import yo.lib.mp.gl.sound.SoundContext

/**
 * The thunder claps of a landscape: short sounds played through a pool of the landscape's sound
 * context (so they pause with the scene), each at its own volume (times the master volume) and
 * pan. While paused, or after dispose(), claps are dropped.
 */
class ThunderSound(context: SoundContext) {
    private val pool: SpriteRenderer = AudioFactory.createPool(context.soundManager)
    private var paused = false

    init {
        context.addPool(pool)
    }

    /** Plays the named clap once; pan -1 (left) .. 1 (right). False when nothing was played. */
    fun play(name: String, volume: Float, pan: Float): Boolean {
        if (paused) return false
        return pool.play(name, volume * Metrics.getVolume(), pan, 0)
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
        pool.setPlay(!paused)
    }

    fun dispose() {
        pool.dispose()
    }
}
