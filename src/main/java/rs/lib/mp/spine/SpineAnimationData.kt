package rs.lib.mp.spine

import n5.SpineBridge
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Handle over a native animation-state data (mix durations between animations); a zero cptr marks
 * an empty handle.
 */
class SpineAnimationData(val cptr: Long, val renderer: MpPixiRenderer) {

    fun isNull(): Boolean = cptr == 0L

    fun setDefaultMix(duration: Float) {
        SpineBridge.instance.api.animDataSetDefaultMix(cptr, duration)
    }

    fun setMix(from: String, to: String, duration: Float) {
        SpineBridge.instance.api.animDataSetMix(cptr, from, to, duration)
    }
}
