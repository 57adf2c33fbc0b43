package app.character

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

internal class IdleAnimationListener(private val avatar: AvatarController) :
    (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit {
  override fun invoke(
      state: SpineAnimationState,
      trackIndex: Int,
      entry: SpineTrackEntry,
      event: String
  ) {
    // On complete (type 3) the avatar goes on to its next command (state 3) on the host thread, not inside the animation callback.
    if (trackIndex == 3) {
      val thread = avatar.host.getThread()
      thread.post { avatar.setState2(3, 0) }
    }
  }
}
