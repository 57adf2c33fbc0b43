package rs.lib.mp.spine

import rs.lib.mp.pixi.MpPixiRenderer

/**
 * Receives the native Spine runtime's animation-state callbacks for skeletons of one renderer.
 * (Written with the display tree, whose native binding takes it; the event callbacks are added
 * with the Spine classes.)
 */
abstract class SpineAnimationStateListener(val renderer: MpPixiRenderer) {
    /** A track event: name is the event ("start", "complete", "end", ...) of entry, trackIndex its type (3 complete). */
    abstract fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String)
}
