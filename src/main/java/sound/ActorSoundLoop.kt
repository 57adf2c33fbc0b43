package sound

import audio.SoundLoop

/**
 * A looping sound of an actor (e.g. an engine): sounds at [volume] while the actor plays, is
 * silent while paused; refresh() applies the state.
 */
class ActorSoundLoop(private val loop: SoundLoop, private val volume: Float = 1f) {
    private var paused = false

    fun setPaused(value: Boolean) {
        paused = value
    }

    fun refresh() {
        if (!loop.isStarted) loop.start()
        loop.setVolume(volume)
        loop.setPlay(!paused)
    }

    fun dispose() {
        loop.dispose()
    }
}
