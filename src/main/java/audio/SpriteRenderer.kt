package audio

/**
 * A pool of short sounds (tweets, barks, snorts) that play on demand through the manager's
 * SoundPool, each at its own volume and pan. While the pool is not allowed to play (paused scene)
 * or after dispose() requests are dropped.
 */
open class SpriteRenderer(val manager: Metrics) {

    companion object {
        @JvmStatic
        fun createLoop(manager: Metrics, name: String): SoundLoop = SoundLoop(manager, name)

        /** Left channel gain for a pan of -1 (left) .. 1 (right) at the given volume. */
        @JvmStatic
        fun leftVolume(volume: Float, pan: Float): Float = volume * (1f - pan.coerceIn(-1f, 1f)).coerceAtMost(1f)

        @JvmStatic
        fun rightVolume(volume: Float, pan: Float): Float = volume * (1f + pan.coerceIn(-1f, 1f)).coerceAtMost(1f)
    }

    var isPlayAllowed = true
        private set
    var isDisposed = false
        private set

    /**
     * Plays the named sound once plus repeatCount repeats; returns false when the pool is paused
     * or disposed and nothing was played.
     */
    open fun play(name: String, volume: Float, pan: Float, repeatCount: Int): Boolean {
        if (isDisposed || !isPlayAllowed) return false
        val v = volume.coerceIn(0f, 1f)
        manager.playPooled(name, leftVolume(v, pan), rightVolume(v, pan), repeatCount)
        return true
    }

    /** Plays the named sound once. */
    fun play(name: String, volume: Float, pan: Float): Boolean = play(name, volume, pan, 0)

    fun playSound(name: String, volume: Float, pan: Float): Boolean = play(name, volume, pan, 0)

    fun playSound(name: String, volume: Float, pan: Float, repeatCount: Int): Boolean = play(name, volume, pan, repeatCount)

    fun setPlay(play: Boolean) {
        isPlayAllowed = play
    }

    fun dispose() {
        isDisposed = true
    }
}
