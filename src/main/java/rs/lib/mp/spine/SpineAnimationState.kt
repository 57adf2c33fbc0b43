package rs.lib.mp.spine

import n5.SpineBridge
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Handle over a native animation state (the tracks of one skeleton); a zero cptr marks an empty
 * handle. Setting or queueing an animation returns a handle on the new track entry.
 */
class SpineAnimationState(val cptr: Long, val renderer: MpPixiRenderer) {

    fun isNull(): Boolean = cptr == 0L

    fun setAnimation(trackIndex: Int, name: String, loop: Boolean): SpineTrackEntry {
        return SpineTrackEntry(SpineBridge.instance.api.animStateSetAnimation(cptr, renderer, trackIndex, name, loop), renderer)
    }

    fun addAnimation(trackIndex: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        return SpineTrackEntry(SpineBridge.instance.api.animStateAddAnimation(cptr, renderer, trackIndex, name, loop, delay), renderer)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        return SpineTrackEntry(SpineBridge.instance.api.animStateSetEmptyAnimation(cptr, renderer, trackIndex, mixDuration), renderer)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        return SpineTrackEntry(SpineBridge.instance.api.animStateAddEmptyAnimation(cptr, renderer, trackIndex, mixDuration, delay), renderer)
    }

    /** The entry playing on the track; an empty handle when the track is idle. */
    fun getCurrent(trackIndex: Int): SpineTrackEntry {
        return SpineTrackEntry(SpineBridge.instance.api.animStateGetCurrent(cptr, trackIndex), renderer)
    }
}
