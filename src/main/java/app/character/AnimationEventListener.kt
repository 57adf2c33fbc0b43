/*
 * Listens for Spine animation events and ignores all but event type 3, which it handles by posting
 * a switch of the scene to state 3, argument 0, onto the landscape thread controller.
 */
package app.character

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

internal class AnimationEventListener(
    private val scene: SpineEventScene,
) : (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit {
    override fun invoke(
        state: SpineAnimationState,
        eventType: Int,
        entry: SpineTrackEntry,
        name: String,
    ) {
        if (eventType != 3) {
            return
        }
        scene.landscapeContext.getThreadController().post {
            scene.setState2(3, 0)
        }
    }
}
