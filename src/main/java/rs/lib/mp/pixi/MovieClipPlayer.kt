/*
 * Steps a MovieClip by a timer rather than by its own play(). Each tick moves one frame through a
 * 1-based startFrame to endFrame range, forward or backward, wrapping when loop is set and
 * otherwise stopping the timer. The listener is called when an end of the range is hit. The clip's
 * frames are 0-based, so every jump subtracts one.
 */
package rs.lib.mp.pixi

import timer.CountdownTimer
import core.Logger

class MovieClipPlayer(
    val movieClip: MovieClip
) {
    interface PlayerListener {
        fun onFrame(player: MovieClipPlayer)
    }

    private var nameOverride: String? = null
    private var loop = false
    private var stopAtEnd = false
    private var forward = true
    private var endFrame: Int = -1
    private var startFrame = 1
    @JvmField
    var listener: PlayerListener? = null

    private val ticker = CountdownTimer(33L).apply {
        event.subscribe(this@MovieClipPlayer::tick)
    }

    init {
        endFrame = movieClip.frameCount
        // The clip is stopped so its own per-update advance does not compete with the timer.
        movieClip.stop()
    }

    private fun notifyListener() {
        val l = listener
        if (l == null) return
        l.onFrame(this)
    }

    private fun tick(e: Any?) {
        val mc = movieClip
        if (mc.parent == null) {
            Logger.warn("MovieClipPlayer.tick(), mc is not added to parent, name=${mc.name}, uin=${ticker.count}")
        }
        // This is the clip's frame, 1-based. Forward with frames 1 to 4 and the clip at index 2:
        // frame 3 becomes 4, finish is true, index 3 shows and the listener hears it; the next
        // tick starts at 4, so with loop on it jumps to frame 2 and finish is true again.
        var frame = mc.currentFrame + 1
        var finish = false
        if (forward) {
            finish = frame == endFrame
            if (finish) {
                if (loop) {
                    frame = startFrame + 1
                } else {
                    ticker.stop()
                    if (stopAtEnd) frame = startFrame
                }
            } else {
                frame++
                finish = frame == endFrame
            }
        } else {
            finish = frame == startFrame
            if (finish) {
                if (loop) {
                    frame = endFrame - 1
                } else {
                    ticker.stop()
                    if (stopAtEnd) frame = endFrame
                }
            } else {
                frame--
                finish = frame == startFrame
            }
        }

        if (frame > endFrame) {
            // safety
            Logger.warn("frame > myEndFrame, fixed")
            frame = endFrame
        }
        movieClip.gotoFrame(frame - 1)
        if (finish) notifyListener()
    }

    fun dispose() {
        ticker.event.removeFunction(::tick)
        ticker.stop()
        // The player disposes its clip along with itself.
        if (movieClip.isDisposed == false) movieClip.dispose()
    }

    val name: String?
        get() = nameOverride ?: movieClip.name

    fun gotoEnd() {
        movieClip.gotoFrame(endFrame - 1)
    }

    fun gotoStart() {
        movieClip.gotoFrame(startFrame - 1)
    }

    fun isForward(): Boolean = forward

    fun setEndFrame(value: Int) {
        endFrame = if (value == -1) movieClip.frameCount else value
    }

    fun setForward(value: Boolean) {
        forward = value
    }

    fun setFps(fps: Int) {
        // Milliseconds per frame, truncated, so 30 fps gives 33.
        ticker.interval = (1000 / fps.toFloat()).toLong()
    }

    fun setLoop(value: Boolean) {
        loop = value
    }

    fun setTickerEnabled(value: Boolean) {
        ticker.isRunning = value
    }

    fun gotoFrame(value: Int) {
        var frame = value
        // -1 means the first frame; the value also becomes startFrame.
        if (frame == -1) frame = 1
        startFrame = frame
        movieClip.gotoFrame(frame - 1)
    }
}
