// Stand-in for the native Spine runtime, which can't be had here: keeps skeleton and animation
// state, advances it on update(), and draws nothing.
package nativeapi

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Stand-in for the native Spine runtime (rslibMp's Spine part), which is not available here.
 * It keeps the state the engine sets and reads — skeletons with their skin, attachments and
 * scale, animation states with their tracks and queues, track entries with their times, mixes —
 * and advances track time on update(). It has no skeleton data: every animation lasts
 * [DEFAULT_DURATION] seconds, and nothing is drawn, bounds and atlas regions are empty.
 * Listeners hear "start", "complete" (each pass of an animation) and "end", with the event's type.
 */
object StandInSpine : NativeSpine {
    const val DEFAULT_DURATION = 1f
    private val EVENT_TYPES = listOf("start", "interrupt", "end", "complete", "dispose", "event")

    class Skeleton {
        var skin: String? = null
        val attachments = HashMap<String, String>()
        var scaleX = 1f
        var scaleY = 1f
    }

    class Entry(val name: String, var loop: Boolean, val trackIndex: Int) {
        var animationStart = 0f
        var animationEnd = if (name.isEmpty()) 0f else DEFAULT_DURATION
        var animationLast = 0f
        var trackTime = 0f
        var trackEnd = Float.MAX_VALUE
        var delay = 0f
        var timeScale = 1f
        var alpha = 1f
        var mixDuration = 0f
        var mixTime = 0f
        var reverse = false
        var shortestRotation = false
        var complete = false
        var listener: SpineAnimationStateListener? = null
    }

    class State(val data: Long) {
        val tracks = HashMap<Int, Long>()
        val queues = HashMap<Int, ArrayList<Long>>()
        var timeScale = 1f
        var queueEnabled = true
        var listener: SpineAnimationStateListener? = null
    }

    class AnimData {
        var defaultMix = 0f
        val mixes = HashMap<Pair<String, String>, Float>()
    }

    class Instance(val path: String, val handles: LongArray) {
        var color = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        val attached = HashMap<String, Int>()
    }

    private var nextHandle = 1L
    private var nextId = 1
    val skeletons = HashMap<Long, Skeleton>()
    val states = HashMap<Long, State>()
    val entries = HashMap<Long, Entry>()
    val animData = HashMap<Long, AnimData>()
    val instances = HashMap<Int, Instance>()

    private fun newHandles(out: LongArray) {
        val skeleton = nextHandle++
        val data = nextHandle++
        val state = nextHandle++
        skeletons[skeleton] = Skeleton()
        animData[data] = AnimData()
        states[state] = State(data)
        out[0] = skeleton
        out[1] = state
        out[2] = data
    }

    private fun notify(stateHandle: Long, entryHandle: Long, event: String) {
        val state = states[stateHandle] ?: return
        val entry = entries[entryHandle] ?: return
        // the native runtime tells the event's type (spEventType: start 0, interrupt 1, end 2, complete 3, ...)
        val type = EVENT_TYPES.indexOf(event)
        entry.listener?.let { SpineTrackEntry.onEvent(it, stateHandle, type, entryHandle, event) }
        state.listener?.let { SpineTrackEntry.onEvent(it, stateHandle, type, entryHandle, event) }
    }

    private fun newEntry(name: String, loop: Boolean, trackIndex: Int): Long {
        val handle = nextHandle++
        entries[handle] = Entry(name, loop, trackIndex)
        return handle
    }

    private fun setCurrent(stateHandle: Long, trackIndex: Int, entryHandle: Long) {
        val state = states[stateHandle] ?: return
        val old = state.tracks[trackIndex]
        val entry = entries[entryHandle]
        if (old != null) {
            val oldEntry = entries[old]
            if (entry != null && oldEntry != null) {
                entry.mixDuration = mix(state.data, oldEntry.name, entry.name)
            }
            // Unlike Spine's runtime, which sends the replaced entry "interrupt" and sends "end"
            // only once the mix out of it has finished, this stub sends the old entry "end" at
            // once and never sends "interrupt".
            notify(stateHandle, old, "end")
        }
        state.tracks[trackIndex] = entryHandle
        notify(stateHandle, entryHandle, "start")
    }

    private fun mix(data: Long, from: String, to: String): Float {
        val d = animData[data] ?: return 0f
        return d.mixes[Pair(from, to)] ?: d.defaultMix
    }

    override fun animDataSetDefaultMix(animData: Long, duration: Float) {
        this.animData[animData]?.defaultMix = duration
    }

    override fun animDataSetMix(animData: Long, fromName: String, toName: String, duration: Float) {
        this.animData[animData]?.mixes?.put(Pair(fromName, toName), duration)
    }

    override fun animStateAddAnimation(animState: Long, renderer: MpPixiRenderer, trackIndex: Int, name: String, loop: Boolean, delay: Float): Long {
        val state = states[animState] ?: return 0
        val handle = newEntry(name, loop, trackIndex)
        entries[handle]!!.delay = delay
        if (state.tracks[trackIndex] == null || !state.queueEnabled) {
            setCurrent(animState, trackIndex, handle)
        } else {
            state.queues.getOrPut(trackIndex) { ArrayList() }.add(handle)
        }
        return handle
    }

    override fun animStateAddEmptyAnimation(animState: Long, renderer: MpPixiRenderer, trackIndex: Int, mixDuration: Float, delay: Float): Long {
        val handle = animStateAddAnimation(animState, renderer, trackIndex, "", false, delay)
        entries[handle]?.mixDuration = mixDuration
        return handle
    }

    override fun animStateClearTrack(animState: Long, trackIndex: Int) {
        val state = states[animState] ?: return
        state.queues.remove(trackIndex)
        val current = state.tracks[trackIndex] ?: return
        notify(animState, current, "end")
        state.tracks.remove(trackIndex)
    }

    override fun animStateClearTracks(animState: Long) {
        val state = states[animState] ?: return
        for (track in ArrayList(state.tracks.keys)) animStateClearTrack(animState, track)
    }

    override fun animStateDisableQueue(animState: Long) {
        states[animState]?.queueEnabled = false
    }

    override fun animStateEnableQueue(animState: Long) {
        states[animState]?.queueEnabled = true
    }

    override fun animStateGetCurrent(animState: Long, trackIndex: Int): Long = states[animState]?.tracks?.get(trackIndex) ?: 0L

    /**
     * Any non-empty name counts as present here, whatever the skeleton. Spine's runtime looks the
     * name up in the skeleton data and finds nothing for an unknown animation.
     */
    override fun animStateHasAnimation(animData: Long, renderer: MpPixiRenderer, name: String): Boolean = name.isNotEmpty()

    override fun animStateSetAnimation(animState: Long, renderer: MpPixiRenderer, trackIndex: Int, name: String, loop: Boolean): Long {
        val state = states[animState] ?: return 0
        state.queues.remove(trackIndex)
        val handle = newEntry(name, loop, trackIndex)
        setCurrent(animState, trackIndex, handle)
        return handle
    }

    override fun animStateSetEmptyAnimation(animState: Long, renderer: MpPixiRenderer, trackIndex: Int, mixDuration: Float): Long {
        val handle = animStateSetAnimation(animState, renderer, trackIndex, "", false)
        entries[handle]?.mixDuration = mixDuration
        return handle
    }

    override fun animStateSetEmptyAnimations(animState: Long, renderer: MpPixiRenderer, mixDuration: Float) {
        val state = states[animState] ?: return
        for (track in ArrayList(state.tracks.keys)) animStateSetEmptyAnimation(animState, renderer, track, mixDuration)
    }

    override fun animStateSetListener(animState: Long, renderer: MpPixiRenderer, listener: SpineAnimationStateListener?) {
        states[animState]?.listener = listener
    }

    override fun animStateSetTimeScale(animState: Long, value: Float) {
        states[animState]?.timeScale = value
    }

    override fun attachSkeletonToSlot(skeletonHandle: Int, renderer: MpPixiRenderer, slotName: String, attachName: String, x: Float, y: Float, scaleX: Float, scaleY: Float, rotation: Float, srx: Float, sry: Float, handle: Int, texId: Int, depth: Float) {
        val instance = instances[skeletonHandle] ?: return
        if (handle == -1) instance.attached.remove(slotName) else instance.attached[slotName] = handle
    }

    override fun freeSkeleton(skeletonId: Int, renderer: MpPixiRenderer): Int {
        val instance = instances.remove(skeletonId) ?: return 0
        skeletons.remove(instance.handles[0])
        states.remove(instance.handles[1])
        animData.remove(instance.handles[2])
        return 1
    }

    override fun getBounds(skeletonId: Int, renderer: MpPixiRenderer, slotIndex: Int, point: FloatArray) {
        point.fill(0f)
    }

    override fun getSlotAtlasRegion(skeletonId: Int, renderer: MpPixiRenderer, slotName: String, result: FloatArray): Int = 0

    override fun loadSkeleton(renderer: MpPixiRenderer, baseDir: String, fileNames: Array<String>, atlas: ByteArray?, fileData: Array<ByteArray>?, animData: LongArray): Int {
        newHandles(animData)
        val id = nextId++
        instances[id] = Instance(baseDir, animData.copyOf())
        return id
    }

    override fun renderSkeleton(skeletonId: Int, renderer: MpPixiRenderer, atlasIndex: Int) {
        // Nothing is drawn: there is no skeleton geometry here.
    }

    override fun setColor(skeletonId: Int, renderer: MpPixiRenderer, values: FloatArray, value1: FloatArray) {
        instances[skeletonId]?.color = values + value1
    }

    /**
     * Slot colours are ignored in this stub. Spine's runtime sets the named slot's colour.
     */
    override fun setColorForSlot(skeletonId: Int, renderer: MpPixiRenderer, slotName: String, values: FloatArray, value1: FloatArray, premultiplied: Boolean) {
    }

    override fun setSkeleton(skeletonId: Int, renderer: MpPixiRenderer, name: String, skeletonData: LongArray) {
        val instance = instances[skeletonId] ?: return
        newHandles(skeletonData)
        skeletonData.copyInto(instance.handles)
    }

    override fun skeletonGetSkin(skeleton: Long): String? = skeletons[skeleton]?.skin

    override fun skeletonSetAttachment(skeleton: Long, slotName: String, attachmentName: String) {
        skeletons[skeleton]?.attachments?.put(slotName, attachmentName)
    }

    override fun skeletonSetScaleX(skeleton: Long, value: Float) {
        skeletons[skeleton]?.scaleX = value
    }

    override fun skeletonSetScaleY(skeleton: Long, value: Float) {
        skeletons[skeleton]?.scaleY = value
    }

    override fun skeletonSetSkin(skeleton: Long, name: String) {
        skeletons[skeleton]?.skin = name
    }

    override fun skeletonSetToSetupPose(skeleton: Long) {
        skeletons[skeleton]?.attachments?.clear()
    }

    override fun trackEntryGetAnimationEnd(trackEntry: Long): Float = entries[trackEntry]?.animationEnd ?: 0f

    override fun trackEntryGetAnimationName(trackEntry: Long): String = entries[trackEntry]?.name ?: ""

    override fun trackEntryGetAnimationStart(trackEntry: Long): Float = entries[trackEntry]?.animationStart ?: 0f

    override fun trackEntryGetTrackRemainingTime(trackEntry: Long): Float {
        val e = entries[trackEntry] ?: return 0f
        if (e.loop) return Float.MAX_VALUE
        return (e.animationEnd - e.animationStart - e.trackTime).coerceAtLeast(0f)
    }

    override fun trackEntryGetTrackTime(trackEntry: Long): Float = entries[trackEntry]?.trackTime ?: 0f

    override fun trackEntryIsComplete(trackEntry: Long): Boolean = entries[trackEntry]?.complete ?: false

    override fun trackEntrySetAlpha(trackEntry: Long, value: Float) { entries[trackEntry]?.alpha = value }
    override fun trackEntrySetAnimationEnd(trackEntry: Long, value: Float) { entries[trackEntry]?.animationEnd = value }
    override fun trackEntrySetAnimationLast(trackEntry: Long, value: Float) { entries[trackEntry]?.animationLast = value }
    override fun trackEntrySetAnimationStart(trackEntry: Long, value: Float) { entries[trackEntry]?.animationStart = value }
    override fun trackEntrySetDelay(trackEntry: Long, value: Float) { entries[trackEntry]?.delay = value }
    override fun trackEntrySetListener(trackEntry: Long, renderer: MpPixiRenderer, listener: SpineAnimationStateListener?) { entries[trackEntry]?.listener = listener }
    override fun trackEntrySetLoop(trackEntry: Long, loop: Boolean) { entries[trackEntry]?.loop = loop }
    override fun trackEntrySetMixDuration(trackEntry: Long, value: Float) { entries[trackEntry]?.mixDuration = value }
    override fun trackEntrySetMixTime(trackEntry: Long, value: Float) { entries[trackEntry]?.mixTime = value }
    override fun trackEntrySetReverse(trackEntry: Long, value: Boolean) { entries[trackEntry]?.reverse = value }
    override fun trackEntrySetShortestRotation(trackEntry: Long, value: Boolean) { entries[trackEntry]?.shortestRotation = value }
    override fun trackEntrySetTimeScale(trackEntry: Long, value: Float) { entries[trackEntry]?.timeScale = value }
    override fun trackEntrySetTrackEnd(trackEntry: Long, value: Float) { entries[trackEntry]?.trackEnd = value }
    override fun trackEntrySetTrackTime(trackEntry: Long, value: Float) { entries[trackEntry]?.trackTime = value }

    /**
     * Advances every track of the skeleton by deltaTime (scaled by the state's and the entry's
     * time scale): a pass that reaches the animation's end is "complete"; a non-looping entry then
     * gives way to the next queued one, or ends the track when the queue is empty.
     */
    override fun update(skeletonId: Int, renderer: MpPixiRenderer, deltaTime: Float) {
        val instance = instances[skeletonId] ?: return
        val stateHandle = instance.handles[1]
        val state = states[stateHandle] ?: return
        for (track in ArrayList(state.tracks.keys)) {
            val entryHandle = state.tracks[track] ?: continue
            val entry = entries[entryHandle] ?: continue
            val duration = entry.animationEnd - entry.animationStart
            val before = entry.trackTime
            entry.trackTime += deltaTime * state.timeScale * entry.timeScale
            entry.mixTime += deltaTime
            // A zero-length entry, such as an empty animation, is marked complete here without any
            // "complete" event. Spine's runtime does send "complete" for such an entry.
            if (duration <= 0f) {
                entry.complete = true
            } else if ((entry.trackTime / duration).toInt() > (before / duration).toInt()) {
                entry.complete = true
                notify(stateHandle, entryHandle, "complete")
            }
            val queue = state.queues[track]
            if (entry.complete && !entry.loop) {
                // The entry's delay is stored but never read here. A queued entry takes over only
                // once the current one is complete. Spine's runtime starts it when the current
                // entry's track time reaches that delay.
                val next = queue?.firstOrNull()
                if (next != null) {
                    queue.removeAt(0)
                    setCurrent(stateHandle, track, next)
                } else if (entry.name.isEmpty() || entry.trackTime >= entry.trackEnd) {
                    animStateClearTrack(stateHandle, track)
                }
            } else if (queue != null && queue.isNotEmpty() && entry.loop && entry.complete) {
                setCurrent(stateHandle, track, queue.removeAt(0))
            }
        }
    }
}
