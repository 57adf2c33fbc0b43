/*
 * Draws one random straight flight path across the box's current width and height, returning it
 * with both y values shifted by the box's y. About 30% of paths start on the top edge and the rest
 * on the left or right side, with the angle mirrored when heading left. The angle comes from
 * setAngle as either a Float used as is or a Range drawn from uniformly on each call; PlaneBox
 * sets 2 to 5.
 */
package app.sky.planes

import geom.LineSegment
import kotlin.math.max
import random.Random2
import util.FloatRange as Range
import sampling.RandomUtils

class PlaneRegion(box: PlaneBox) {
    private val box: PlaneBox
    private var angle: Any = 5
    fun computePath(): LineSegment {
        val w = box.width
        val h = box.height
        var angle: Float
        val value = this.angle
        if (value is Range) {
            val range = value
            angle = RandomUtils.between(range.min, range.max)
        } else {
            angle = value as Float
        }
        val dx1: Float
        var dy1: Float
        var dx2: Float
        var dy2: Float = h
        val rng = Random2
        var random: Float = rng.nextFloat()
        if (random < 0.3f) {
            dx1 = w * rng.nextFloat()
            dy1 = 0f
            if (dx1 < w / 2) {
                // from the left
                dx2 = w
            } else {
                // from the right, mirror the angle
                angle += (90f - angle) * 2f
                dx2 = 0f
            }
        } else {
            // coming from the left or right sides
            if (rng.nextFloat() < 0.5f) {
                // from the left
                dx1 = 0f
                dx2 = w
            } else {
                // from the right, mirror the angle
                angle += (90f - angle) * 2f
                dx1 = w
                dx2 = 0f
            }
            random = rng.nextFloat()
            if (random < 0.5f) {
                // The start is kept high enough that a 5-degree descent over the whole width still
                // ends within h.
                dy1 = RandomUtils.between(0f, max(0f, h - (w * Math.tan(5f * Math.PI / 180f)).toFloat()))
            } else {
                // Negating the angle makes the path climb, and the start is kept at least half the
                // width times tan 5 degrees from the top.
                angle = -angle
                val minY = (w / 2f * Math.tan(5f * Math.PI / 180f)).toFloat()
                dy1 = RandomUtils.between(minY, max(minY, h))
            }
        }
        // clip the path end to the region height
        val angle2 = Math.tan(angle * Math.PI / 180f).toFloat()
        // If the slope would reach h before the far side, dx2 is pulled in to where it meets h;
        // otherwise dy2 follows the slope. With w 100, h 50, dy1 40 and tan 0.1 the rise of 10 is
        // not below rest 10, so dx2 = 0 + 10 / 0.1 = 100.
        if (angle2 != 0f) {
            val rest = h - dy1
            if (!((dx2 - dx1) * angle2 < rest)) {
                dx2 = dx1 + rest * (1 / angle2)
            } else {
                dy2 = (dx2 - dx1) * angle2 + dy1
            }
        } else {
            dy2 = (dx2 - dx1) * angle2 + dy1
        }
        dy1 = dy1 - box.getY()
        dy2 = dy2 - box.getY()
        return LineSegment(dx1, dy1, dx2, dy2)
    }

    fun setAngle(value: Any) {
        angle = value
    }

    init {
        this.box = box
    }
}
