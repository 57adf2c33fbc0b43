package p3

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

/**
 * A Spine track event handler: the state, the event's type (spEventType: 3 complete), the entry and its name.
 */
fun interface Callback4 {
    fun invoke(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String)
}
