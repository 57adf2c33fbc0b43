package app.character

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Calls onEnd only for events of type 3 (complete); all others are ignored.
 */
internal class AnimationEndListener(private val onEnd: () -> Unit) :
    (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit {
  override fun invoke(
      state: SpineAnimationState,
      trackIndex: Int,
      entry: SpineTrackEntry,
      event: String
  ) {
    if (trackIndex == 3) {
      onEnd()
    }
  }
}
