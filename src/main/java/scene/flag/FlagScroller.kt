/*
 * Animates the host's flag sprite upward from the scaled fixed Y to the scaled base Y. It adds a
 * listener to the stage ticker on start and removes it on arrival or stop. start needs the host to
 * already have a flag.
 */
package scene.flag

import rs.lib.mp.event.MpEventListener

class FlagScroller(private val host: CountryFlagView) {
    private var scrolling = false
    private var currentY = 0f
    // Raises the flag each frame until it reaches its base position
    private val frameListener = object : MpEventListener {
        override fun onEvent(o: Any?) {
            val deltaMs = host.context.stage.ticker.deltaMs
            val flag = host.getFlagSprite() ?: throw IllegalStateException("Required value was null.")
            val k = host.getGlobalScale()
            // Moves 50 units per second times the global scale, e.g. 16 ms at scale 2 gives 1.6.
            val speed = deltaMs / 1000f * 50f * k
            currentY -= speed
            // Overshoot is clamped to the base before setY, so the flag ends exactly there.
            val reachedBase = currentY < host.getScaledBaseY()
            if (reachedBase) {
                currentY = host.getScaledBaseY().toFloat()
            }

            flag.setY(currentY)
            if (reachedBase) {
                stopScrolling()
            }
        }
    }

    fun stop() {
        // The guard makes stop do nothing once the animation has already finished.
        if (this.scrolling) {
            this.stopScrolling()
        }
    }

    fun start() {
        scrolling = true
        currentY = host.getScaledFixedY().toFloat()
        val flag = host.getFlagSprite() ?: throw IllegalStateException("Required value was null.")
        flag.setY(host.getScaledFixedY().toFloat())
        host.context.stage.ticker.onTick.add(this.frameListener)
    }

    private fun stopScrolling() {
        scrolling = false
        host.context.stage.ticker.onTick.remove(this.frameListener)
    }

    companion object {
    }
}
