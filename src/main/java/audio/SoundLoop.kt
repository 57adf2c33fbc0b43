package audio

/**
 * A looping background sound (wind): silent until start(), then sounding while its owner lets it
 * play. Volume and file name can change at any time.
 */
class SoundLoop(manager: Metrics, name: String) {
    private val player = SoundPlayer(manager, name)
    var isStarted = false
        private set
    private var play = true

    init {
        player.setLoop(true)
    }

    val currentVolume: Float get() = player.currentVolume
    val isSounding: Boolean get() = player.isSounding
    val name: String? get() = player.name

    fun start() {
        isStarted = true
        update()
    }

    fun setPlay(play: Boolean) {
        this.play = play
        update()
    }

    fun setVolume(volume: Float) {
        player.setVolume(volume)
    }

    fun setPan(pan: Float) {
        player.setPan(pan)
    }

    fun setName(name: String?) {
        player.setName(name)
    }

    fun dispose() {
        player.dispose()
    }

    private fun update() {
        player.setPlay(isStarted && play)
    }
}
