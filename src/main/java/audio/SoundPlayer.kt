package audio

import android.media.MediaPlayer
import core.Logger

/**
 * One long sound (a loop such as crickets or wind) played through android.media.MediaPlayer.
 * It sounds while it is asked to play and is not paused; the volume is kept even while it is
 * silent and applied when it starts. Under Robolectric the player opens nothing and plays nothing.
 */
open class SoundPlayer(private val manager: Metrics, name: String?) {

    companion object {
        @JvmStatic
        fun create(manager: Metrics, name: String): SoundPlayer = SoundPlayer(manager, name)
    }

    var name: String? = name
        private set
    var isLoop = false
        private set
    /** What the owner asked for (setPlay). */
    var isPlayRequested = false
        private set
    var isPaused = false
        private set
    var currentVolume = 1f
        private set
    var isDisposed = false
        private set
    private var mediaPlayer: MediaPlayer? = null

    /** True while the sound should be heard: asked to play, not paused, not disposed. */
    val isSounding: Boolean
        get() = isPlayRequested && !isPaused && !isDisposed && name != null

    fun setLoop(loop: Boolean) {
        isLoop = loop
        mediaPlayer?.isLooping = loop
    }

    fun setPlay(play: Boolean) {
        if (isPlayRequested == play) return
        isPlayRequested = play
        apply()
    }

    fun setPaused(paused: Boolean) {
        if (isPaused == paused) return
        isPaused = paused
        apply()
    }

    fun setVolume(volume: Float) {
        currentVolume = volume.coerceIn(0f, 1f)
        applyVolume()
    }

    /** Stereo position, -1 (left) .. 1 (right); 0 (the default) plays both channels alike. */
    var pan = 0f
        private set

    fun setPan(value: Float) {
        pan = value.coerceIn(-1f, 1f)
        applyVolume()
    }

    private fun applyVolume() {
        mediaPlayer?.setVolume(SpriteRenderer.leftVolume(currentVolume, pan), SpriteRenderer.rightVolume(currentVolume, pan))
    }

    /** Another file for the same player; a sounding player goes on with the new one. */
    fun setName(name: String?) {
        if (this.name == name) return
        releasePlayer()
        this.name = name
        apply()
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        releasePlayer()
    }

    private fun apply() {
        if (isSounding) {
            val player = mediaPlayer ?: openPlayer() ?: return
            if (!player.isPlaying) player.start()
        } else {
            val player = mediaPlayer ?: return
            try {
                if (player.isPlaying) player.pause()
            } catch (e: IllegalStateException) {
                Logger.warn("SoundPlayer.pause() failed: ${e.message}")
            }
        }
    }

    private fun openPlayer(): MediaPlayer? {
        val name = name ?: return null
        val fd = manager.openFd(name) ?: return null
        var opened: MediaPlayer? = null
        return try {
            val player = MediaPlayer()
            opened = player
            try {
                player.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            } finally {
                manager.closeQuietly(fd)
            }
            player.isLooping = isLoop
            player.setVolume(SpriteRenderer.leftVolume(currentVolume, pan), SpriteRenderer.rightVolume(currentVolume, pan))
            player.prepare()
            mediaPlayer = player
            player
        } catch (e: Exception) {
            Logger.warn("SoundPlayer can't open $name: ${e.message}")
            opened?.release()
            null
        }
    }

    private fun releasePlayer() {
        val player = mediaPlayer ?: return
        mediaPlayer = null
        try {
            player.release()
        } catch (e: Exception) {
            Logger.warn("SoundPlayer.release() failed: ${e.message}")
        }
    }
}
