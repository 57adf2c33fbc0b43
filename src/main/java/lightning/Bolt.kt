package lightning

import core.MainThread
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import sound.ThunderSound

/**
 * One lightning bolt of a thunderstorm burst. start() waits [delay] ms, then the bolt flashes at
 * brightness [alpha] for [duration] ms (its thunder clap, if it has a sound, starts with the
 * flash) and then it is finished. [length] is how long the bolt is drawn; [angle] (-1..1) leans
 * it left or right. The waits run on the clock of the thread that started the bolt.
 */
class Bolt(val alpha: Float, val duration: Long, val delay: Long, val length: Long) {
    /** Told about one moment of a bolt's life. */
    interface BoltListener {
        fun onBoltEvent(bolt: Bolt)
    }

    var angle = 0f

    /** Where across the sky the bolt strikes, -1 (left edge) .. 1 (right edge): its lean. */
    val position: Float
        get() = angle

    private val uin = nextUin++
    private var active = false
    private var finished = false
    private var disposed = false
    private var thunderSound: ThunderSound? = null
    private var soundName: String? = null
    private var volume = 1f
    private var angleOffset = 0f
    private var flashStartListener: BoltListener? = null
    private var flashEndListener: BoltListener? = null
    private var finishListener: BoltListener? = null
    private var controller: ThreadController? = null

    private val flashStart: () -> Unit = { onFlashStart() }
    private val flashEnd: () -> Unit = { onFlashEnd() }

    /** A number that tells this bolt from the others. */
    fun getUin(): Int = uin

    /** True while the bolt flashes. */
    fun isActive(): Boolean = active

    /** The light the bolt gives now: its alpha while it flashes, else 0. */
    fun getBrightness(): Float = if (active) alpha else 0f

    fun isFinished(): Boolean = finished

    fun setThunderSound(sound: ThunderSound) {
        thunderSound = sound
    }

    fun setSoundName(name: String) {
        soundName = name
    }

    fun getSoundName(): String? = soundName

    fun setVolume(volume: Float) {
        this.volume = volume
    }

    /** Where the sound comes from, -1 (left) .. 1 (right). */
    fun setAngleOffset(offset: Float) {
        angleOffset = offset
    }

    fun setFlashStartListener(listener: BoltListener?) {
        flashStartListener = listener
    }

    fun setFlashEndListener(listener: BoltListener?) {
        flashEndListener = listener
    }

    fun setFinishListener(listener: BoltListener?) {
        finishListener = listener
    }

    fun start() {
        check(controller == null) { "Bolt.start(), already started, uin=$uin" }
        val c = ThreadManager.current() ?: MainThread.getInstance()
        controller = c
        c.postDelayed(flashStart, delay)
    }

    private fun onFlashStart() {
        if (disposed) return
        active = true
        flashStartListener?.onBoltEvent(this)
        val name = soundName
        if (name != null) thunderSound?.play(name, volume, angleOffset)
        controller?.postDelayed(flashEnd, duration)
    }

    private fun onFlashEnd() {
        if (disposed) return
        active = false
        flashEndListener?.onBoltEvent(this)
        finish()
    }

    private fun finish() {
        if (finished) return
        finished = true
        finishListener?.onBoltEvent(this)
    }

    /**
     * Stops the bolt where it is: a flash goes dark at once, and a bolt not yet finished tells its
     * finish listener.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        controller?.removeCallbacks(flashStart)
        controller?.removeCallbacks(flashEnd)
        active = false
        finish()
    }

    companion object {
        private var nextUin = 1
    }
}
