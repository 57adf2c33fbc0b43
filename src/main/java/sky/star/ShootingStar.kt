/*
 * Draws a shooting star as a four-vertex quad that fades along its length, moving across a
 * StarField. The constructor picks a random diagonal path from the top edge and registers with the
 * field, which sets alpha and scale. start() places the star and then moves it on each 33 ms tick.
 * Once past the path's end it unhooks its timer and leaves the field.
 */
package sky.star

import color.ColorUtils
import util.FloatRange
import geom.StarPath
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.SolidRect
import sampling.RandomUtils
import timer.CountdownTimer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.tan
import kotlin.random.Random

class ShootingStar(box: StarField) : SolidRect() {
    private val path: StarPath
    private val field: StarField
    private var speed: Float = 0f
    private val timer: CountdownTimer
    private val trailLength = 150f
    private val travelDistance = 2000f

    private val moveListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // Elapsed seconds times 2000 px/s. For example, 10 ticks of 33 ms gives 0.33 s, or 660
            // px, and speed is that distance as a fraction of the path.
            val distance = timer.currentCount * timer.delay / 1000f * travelDistance
            speed = distance / path.length
            setX(path.start.x + path.deltaX * speed)
            setY(path.start.y + path.deltaY * speed)
            if (speed > 1.0) removeFromField()
        }
    }

    private fun createPath(): StarPath {
        var angle: Float = RandomUtils.floatIn(FloatRange(20f, 70f))
        val startX = Random.nextFloat() * field.width
        var endX = field.width
        if (startX > field.width / 2) {
            // Starts in the right half are mirrored to 180-angle and head left towards x = 0. For
            // example, 30° becomes 150°.
            angle += (90f - angle) * 2f
            endX = 0f
        }
        val slope = tan(angle * PI / 180f).toFloat()
        var endY = field.height
        val rise = (endX - startX) * slope
        // the path ends at the bottom edge unless it leaves through a side first
        if (slope != 0f && !(abs(rise) < field.height)) endX = (endY - 0f) * (1 / slope) + startX
        else endY = 0f + rise
        return StarPath(startX, 0f, endX, endY)
    }

    init {
        field = box

        path = createPath()

        // The narrow end (±0.4) is half-alpha white, and the wider end (±0.5), 150 units away, is
        // transparent.
        setVertex(0, -0.4f, -trailLength / 2)
        setVertex(1, 0.4f, -trailLength / 2)
        setVertex(2, -0.5f, trailLength / 2)
        setVertex(3, 0.5f, trailLength / 2)
        val headColor = ColorUtils.toArgb(0xffffff, 0.5f)
        val tailColor = ColorUtils.toArgb(0xffffff, 0.0f)
        setVertexArgb(0, headColor)
        setVertexArgb(1, headColor)
        setVertexArgb(2, tailColor)
        setVertexArgb(3, tailColor)
        rotation = ((path.angle + 90f) / 180f * PI).toFloat()
        box.addChild(this)
        box.addStar(this)
        timer = CountdownTimer(33)
    }

    fun removeFromField() {
        timer.stop()
        timer.onTick.remove(moveListener)
        field.removeChild(this)
        field.removeStar(this)
    }

    fun start() {
        // Sets the position before the first tick arrives.
        moveListener.onEvent(null)
        timer.onTick.add(moveListener)
        timer.start()
    }
}
