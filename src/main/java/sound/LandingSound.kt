package sound

import audio.Metrics
import audio.SoundPlayer

/**
 * The sound of a landing plane: it sounds from its creation until paused or disposed, at its
 * volume and pan.
 */
class LandingSound private constructor(manager: Metrics, name: String) {
    private val player = SoundPlayer(manager, name)

    init {
        player.setPlay(true)
    }

    fun setVolume(value: Float) {
        player.setVolume(value)
    }

    /** -1 (left) .. 1 (right). */
    fun setPan(value: Float) {
        player.setPan(value)
    }

    fun setPaused(value: Boolean) {
        player.setPaused(value)
    }

    fun setLooping(value: Boolean) {
        player.setLoop(value)
    }

    fun dispose() {
        player.dispose()
    }

    companion object {
        @JvmStatic
        fun create(manager: Metrics, name: String): LandingSound = LandingSound(manager, name)
    }
}
