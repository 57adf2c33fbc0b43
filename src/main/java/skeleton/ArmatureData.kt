package skeleton

import animation.AnimationTrack

/**
 * One armature of a skeleton: its bones (parents before children), slots (in drawing order) and
 * animation tracks.
 */
class ArmatureData(
    val name: String,
    private val bones: List<BoneData>,
    private val slots: List<SlotData>,
    private val tracks: List<AnimationTrack>
) {
    fun getBoneDataList(): List<BoneData> = bones

    fun getSlotDataList(): List<SlotData> = slots

    fun getTracks(): List<AnimationTrack> = tracks

    /**
     * Rewinds the keyframe cursors of every track, so the next sampling searches from the start.
     */
    fun reset() {
        for (t in tracks) t.reset()
    }
}
