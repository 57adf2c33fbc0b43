package animation

import app.armature2.Armature
import app.armature2.Bone
import core.Logger
import rs.lib.mp.event.Event

/**
 * The animation state of one armature: which track plays, its time, and the pose it gives. On
 * each advanceTime the playing track's time moves on (times the time scale), then every bone's
 * world transform is composed down the hierarchy, parents first, from its setup pose and its
 * timeline's offset, and handed to the bone's slot. A track that ends queues EVENT_COMPLETE on
 * the armature (a looping one EVENT_LOOP_COMPLETE at each wrap).
 */
class AnimationUtils2(private val armature: Armature) {

    /**
     * The selected track and its time (ms).
     */
    class TrackState(val track: AnimationTrack) {
        var time = 0f

        /** The track starts over at its end (the track's own setting unless played looped). */
        var isLoop = track.loop

        val name: String
            get() = track.name
        var isPlaying = false
            private set
        var isComplete = false
            private set

        /**
         * Runs the track; a completed one starts over.
         */
        fun play() {
            if (isComplete) {
                time = 0f
                isComplete = false
            }
            isPlaying = true
        }

        fun stop() {
            isPlaying = false
        }

        internal fun complete() {
            isPlaying = false
            isComplete = true
        }
    }

    private var tracks: List<AnimationTrack> = emptyList()
    private var state: TrackState? = null
    /** How fast the tracks play (1: at their own speed). */
    var timeScale = 1f
    private var orderedBones: List<Bone>? = null
    private var orderedBoneCount = -1
    private val offset = BoneTimeline.Frame()

    fun setTracks(list: List<AnimationTrack>) {
        tracks = list
    }

    fun getTracks(): List<AnimationTrack> = tracks

    @JvmName("setTimeScaleFn") fun setTimeScale(scale: Float) {
        timeScale = scale
    }

    @JvmName("getTimeScaleFn") fun getTimeScale(): Float = timeScale

    /** The selected track's state, null when none is selected. */
    val track: TrackState?
        get() = state

    fun getState(): TrackState? = state

    fun isPlaying(): Boolean = state?.isPlaying == true

    /**
     * Selects the track [name] (its pose at time 0) without running it; null or an unknown name
     * selects none.
     */
    fun setTrackToPlay(name: String?) {
        select(name)
        updatePose()
    }

    /**
     * Selects the track [name] from its start and runs it.
     */
    fun play(name: String?) {
        select(name)
        state?.play()
        updatePose()
    }

    /** Plays the track [name] from its start and over again at its end. */
    fun playLooped(name: String?) {
        select(name)
        state?.isLoop = true
        state?.play()
        updatePose()
    }

    /** Plays the track [name] from its start (as [play]). */
    fun setAnimation(name: String?) = play(name)

    fun stop() {
        state?.stop()
    }

    private fun select(name: String?) {
        val track = if (name == null) null else tracks.firstOrNull { it.name == name }
        if (name != null && track == null) {
            Logger.warn("AnimationUtils2, track not found, name=$name, armature=${armature.name}")
        }
        track?.reset()
        state = track?.let { TrackState(it) }
        for (bone in armature.getBones()) {
            bone.setTimeline(track?.getTimeline(bone.getName()))
        }
    }

    fun advanceTime(timeMs: Long) {
        val s = state
        if (s != null && s.isPlaying) {
            s.time += timeMs * timeScale
            val duration = s.track.durationMs
            if (s.time >= duration) {
                if (s.isLoop && duration > 0f) {
                    while (s.time >= duration) {
                        s.time -= duration
                        armature.pendingEvents.add(Event(EVENT_LOOP_COMPLETE))
                    }
                    s.track.reset()
                } else {
                    s.time = duration
                    s.complete()
                    armature.pendingEvents.add(Event(EVENT_COMPLETE))
                }
            }
        }
        updatePose()
    }

    /**
     * Bones in an order where each comes after its parent; parents are looked up by the names in
     * the armature data.
     */
    private fun resolveBones(): List<Bone> {
        val bones = armature.getBones()
        val cached = orderedBones
        if (cached != null && orderedBoneCount == bones.size) return cached
        val data = armature.getArmatureData()
        if (data != null) {
            for (boneData in data.getBoneDataList()) {
                val bone = armature.findBone(boneData.name) ?: continue
                bone.parent = boneData.parent?.let { armature.findBone(it) }
            }
        }
        val result = ArrayList<Bone>(bones.size)
        val placed = HashSet<Bone>()
        fun place(bone: Bone, depth: Int) {
            if (bone in placed) return
            // a cycle in the data would recurse without end
            check(depth <= bones.size) { "AnimationUtils2, bone parents form a cycle, bone=${bone.getName()}" }
            val p = bone.parent as? Bone
            if (p != null && p in bones) place(p, depth + 1)
            placed.add(bone)
            result.add(bone)
        }
        for (bone in bones) place(bone, 0)
        orderedBones = result
        orderedBoneCount = bones.size
        return result
    }

    private fun updatePose() {
        val s = state
        for (bone in resolveBones()) {
            val timeline = bone.getTimeline()
            val frame = if (s != null && timeline != null) timeline.sample(s.time, offset) else null
            bone.updateWorldTransform(frame)
            bone.getSlot()?.applyBoneTransform(bone.worldTransform)
        }
    }

    fun dispose() {
        state = null
        tracks = emptyList()
        orderedBones = null
        orderedBoneCount = -1
    }

    companion object {
        const val EVENT_COMPLETE = "complete"
        const val EVENT_LOOP_COMPLETE = "loopComplete"
    }
}
