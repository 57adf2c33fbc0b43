package sound

import audio.Metrics
import audio.SoundLoop

/**
 * A jet engine's loop: silent until play(), then sounding while it is playing (not paused), at
 * its volume and pan.
 */
class JetSound(manager: Metrics, name: String) {
    private val loop = SoundLoop(manager, name)

    fun play() {
        loop.start()
    }

    fun setPlaying(value: Boolean) {
        loop.setPlay(value)
    }

    fun setVolume(value: Float) {
        loop.setVolume(value)
    }

    /** -1 (left) .. 1 (right). */
    fun setPan(value: Float) {
        loop.setPan(value)
    }

    fun dispose() {
        loop.dispose()
    }
}
