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

    /** Empties every track at once. */
    fun clearTracks() {
        SpineBridge.instance.api.animStateClearTracks(cptr)
    }

    /** Whether the skeleton has an animation named [name]. */
    fun hasAnimation(name: String): Boolean = SpineBridge.instance.api.animStateHasAnimation(cptr, renderer, name)

    /** Mixes every track out to the empty animation over [mixDuration] seconds. */
    fun setEmptyAnimations(mixDuration: Float) {
        SpineBridge.instance.api.animStateSetEmptyAnimations(cptr, renderer, mixDuration)
    }

    /** Empties the track at once: its animation stops and its queue is dropped. */
    fun clearTrack(trackIndex: Int) {
        SpineBridge.instance.api.animStateClearTrack(cptr, trackIndex)
    }

    /** The entry playing on the track; an empty handle when the track is idle. */
    fun getCurrent(trackIndex: Int): SpineTrackEntry {
        return SpineTrackEntry(SpineBridge.instance.api.animStateGetCurrent(cptr, trackIndex), renderer)
    }
}
