package animation

import kotlin.math.PI

/**
 * The keyframes of one bone in one animation track. A frame holds the bone's offset from its setup
 * pose at a time (ms): x and y are added, rotation (radians) is added, scales multiply. Between
 * frames the values are interpolated linearly, rotation the shorter way round; before the first
 * frame and after the last the nearest frame holds.
 */
class BoneTimeline(val boneName: String, frames: List<Frame>) {

    class Frame(
        @JvmField var time: Float = 0f,
        @JvmField var x: Float = 0f,
        @JvmField var y: Float = 0f,
        @JvmField var rotation: Float = 0f,
        @JvmField var scaleX: Float = 1f,
        @JvmField var scaleY: Float = 1f
    ) {
        fun setValues(f: Frame) {
            time = f.time
            x = f.x
            y = f.y
            rotation = f.rotation
            scaleX = f.scaleX
            scaleY = f.scaleY
        }
    }

    private val frames: List<Frame> = frames.sortedBy { it.time }

    /**
     * Index of the frame last sampled from: an animation samples forward in time, so the search
     * starts there.
     */
    private var cursor = 0

    fun reset() {
        cursor = 0
    }

    /**
     * Writes the offset at [time] into [out] and returns it.
     */
    fun sample(time: Float, out: Frame): Frame {
        val n = frames.size
        if (n == 0) {
            out.setValues(IDENTITY)
            out.time = time
            return out
        }
        if (time <= frames[0].time) {
            out.setValues(frames[0])
            out.time = time
            return out
        }
        if (time >= frames[n - 1].time) {
            out.setValues(frames[n - 1])
            out.time = time
            return out
        }
        var i = if (cursor < n && frames[cursor].time <= time) cursor else 0
        while (i + 1 < n && frames[i + 1].time <= time) i++
        cursor = i
        val a = frames[i]
        val b = frames[i + 1]
        val k = (time - a.time) / (b.time - a.time)
        out.time = time
        out.x = a.x + (b.x - a.x) * k
        out.y = a.y + (b.y - a.y) * k
        out.rotation = a.rotation + shortestAngle(b.rotation - a.rotation) * k
        out.scaleX = a.scaleX + (b.scaleX - a.scaleX) * k
        out.scaleY = a.scaleY + (b.scaleY - a.scaleY) * k
        return out
    }

    private fun shortestAngle(d: Float): Float {
        val twoPi = (2 * PI).toFloat()
        var r = d % twoPi
        if (r > PI) r -= twoPi
        if (r < -PI) r += twoPi
        return r
    }

    companion object {
        private val IDENTITY = Frame()
    }
}
