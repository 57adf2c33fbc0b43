/*
 * Moves a sprite horizontally across a band from startX to baseX at speed units per second. The
 * sign of speed sets the direction, and finish is called once the sprite reaches the far bound.
 */
package app.scene2

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import script.YachtMover

class Drifter(parent: DisplayContainer) : YachtMover() {
    lateinit var mc: DisplayObject
    var baseX = 100f
    var startX = 0f
    var speed = 1f
    private var currentX = 0f
    private var leftBound = 0f
    private var rightBound = 0f
    private val container = parent

    override fun detach() {
        if (container.isDisposed) return
        container.removeChild(mc)
    }

    override fun attach() {
        // Each bound reaches half the sprite width past its end, so the sprite starts and stops
        // half its width beyond the band.
        leftBound = startX - DisplayUtil.getWidth2(mc) / 2
        rightBound = baseX + DisplayUtil.getWidth2(mc) / 2
        currentX = if (speed > 0) leftBound else rightBound
        mc.x = currentX
        container.addChild(mc)
    }

    override fun update(ms: Long) {
        // ms is converted to seconds, so speed 20 over 50 ms moves 1 unit.
        val delta = ms * speed / 1000f
        currentX += delta
        var isFinished = false
        if (delta > 0) {
            if (currentX > rightBound) {
                currentX = rightBound
                isFinished = true
            }
        } else if (currentX < leftBound) {
            currentX = leftBound
            isFinished = true
        }
        mc.x = currentX
        if (isFinished) {
            finish()
        }
    }
}
