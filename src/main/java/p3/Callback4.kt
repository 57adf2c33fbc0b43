package p3

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

/**
 * A Spine track event handler: the state, the track index, the entry and the event name.
 */
fun interface Callback4 {
    fun invoke(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String)
}
