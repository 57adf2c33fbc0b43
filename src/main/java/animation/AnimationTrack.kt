package animation

/**
 * One named animation of an armature: a timeline per animated bone, lasting [durationMs]; a
 * [loop] track starts over at its end, any other stops there.
 */
class AnimationTrack(
    val name: String,
    val durationMs: Float,
    val loop: Boolean,
    timelines: List<BoneTimeline>
) {
    private val timelinesByBone = HashMap<String, BoneTimeline>()

    init {
        for (t in timelines) timelinesByBone[t.boneName] = t
    }

    fun getTimeline(boneName: String?): BoneTimeline? = timelinesByBone[boneName]

    fun reset() {
        for (t in timelinesByBone.values) t.reset()
    }
}
