/*
 * Declares the calls into the native Spine runtime, grouped by prefix: mix times on animation
 * data, tracks on an animation state, pose and skin on a skeleton, and timing and playback on a
 * track entry, plus skeleton loading, drawing, coloring and updating. loadSkeleton returns an Int,
 * and the skeletonId calls take such an Int, while the prefixed groups take a Long handle as their
 * first argument; most calls that touch a rendered skeleton or state also take the MpPixiRenderer.
 */
package nativeapi

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.spine.SpineAnimationStateListener

/**
 * The native Spine runtime: skeletons by id, animation states and track entries by native handle.
 */
interface NativeSpine {
    /**
     * In Spine this mix applies to any pair of animations that has no mix set for it alone.
     */
    fun animDataSetDefaultMix(animData: Long, duration: Float)
    /**
     * The mix is one-way: from fromName to toName only, so the reverse change needs its own call.
     */
    fun animDataSetMix(animData: Long, fromName: String, toName: String, duration: Float)
    /**
     * Unlike animStateSetAnimation, this queues the animation after whatever already plays on the
     * track, starting delay seconds later; it returns a Long handle.
     */
    fun animStateAddAnimation(animState: Long, renderer: MpPixiRenderer, trackIndex: Int, name: String, loop: Boolean, delay: Float): Long
    fun animStateAddEmptyAnimation(animState: Long, renderer: MpPixiRenderer, trackIndex: Int, mixDuration: Float, delay: Float): Long
    fun animStateClearTrack(animState: Long, trackIndex: Int)
    fun animStateClearTracks(animState: Long)
    fun animStateDisableQueue(animState: Long)
    fun animStateEnableQueue(animState: Long)
    fun animStateGetCurrent(animState: Long, trackIndex: Int): Long
    /**
     * Its first argument is an animData handle, not an animation state, despite the prefix.
     */
    fun animStateHasAnimation(animData: Long, renderer: MpPixiRenderer, name: String): Boolean
    /**
     * Replaces what plays on the track at once, rather than queuing it, and returns a Long handle.
     */
    fun animStateSetAnimation(animState: Long, renderer: MpPixiRenderer, trackIndex: Int, name: String, loop: Boolean): Long
    /**
     * The empty animation mixes the track out toward the setup pose over mixDuration seconds.
     */
    fun animStateSetEmptyAnimation(animState: Long, renderer: MpPixiRenderer, trackIndex: Int, mixDuration: Float): Long
    fun animStateSetEmptyAnimations(animState: Long, renderer: MpPixiRenderer, mixDuration: Float)
    fun animStateSetListener(animState: Long, renderer: MpPixiRenderer, listener: SpineAnimationStateListener?)
    /**
     * Scales the speed of every track of the state together; 0 stops them all.
     */
    fun animStateSetTimeScale(animState: Long, value: Float)
    fun attachSkeletonToSlot(skeletonHandle: Int, renderer: MpPixiRenderer, slotName: String, attachName: String, x: Float, y: Float, scaleX: Float, scaleY: Float, rotation: Float, srx: Float, sry: Float, handle: Int, texId: Int, depth: Float)
    fun freeSkeleton(skeletonId: Int, renderer: MpPixiRenderer): Int
    /**
     * Nothing is returned, so the bounds can reach the caller only through point.
     */
    fun getBounds(skeletonId: Int, renderer: MpPixiRenderer, slotIndex: Int, point: FloatArray)
    fun getSlotAtlasRegion(skeletonId: Int, renderer: MpPixiRenderer, slotName: String, result: FloatArray): Int
    fun loadSkeleton(renderer: MpPixiRenderer, baseDir: String, fileNames: Array<String>, atlas: ByteArray?, fileData: Array<ByteArray>?, animData: LongArray): Int
    fun renderSkeleton(skeletonId: Int, renderer: MpPixiRenderer, atlasIndex: Int)
    fun setColor(skeletonId: Int, renderer: MpPixiRenderer, values: FloatArray, value1: FloatArray)
    fun setColorForSlot(skeletonId: Int, renderer: MpPixiRenderer, slotName: String, values: FloatArray, value1: FloatArray, premultiplied: Boolean)
    fun setSkeleton(skeletonId: Int, renderer: MpPixiRenderer, name: String, skeletonData: LongArray)
    fun skeletonGetSkin(skeleton: Long): String?
    fun skeletonSetAttachment(skeleton: Long, slotName: String, attachmentName: String)
    fun skeletonSetScaleX(skeleton: Long, value: Float)
    fun skeletonSetScaleY(skeleton: Long, value: Float)
    fun skeletonSetSkin(skeleton: Long, name: String)
    /**
     * Puts all bones and slots back into the pose defined in the skeleton data, dropping what
     * animations applied.
     */
    fun skeletonSetToSetupPose(skeleton: Long)
    fun trackEntryGetAnimationEnd(trackEntry: Long): Float
    fun trackEntryGetAnimationName(trackEntry: Long): String
    fun trackEntryGetAnimationStart(trackEntry: Long): Float
    fun trackEntryGetTrackRemainingTime(trackEntry: Long): Float
    fun trackEntryGetTrackTime(trackEntry: Long): Float
    fun trackEntryIsComplete(trackEntry: Long): Boolean
    fun trackEntrySetAlpha(trackEntry: Long, value: Float)
    fun trackEntrySetAnimationEnd(trackEntry: Long, value: Float)
    /**
     * Spine uses this time to decide which one-time keys, such as events, the next update crosses.
     */
    fun trackEntrySetAnimationLast(trackEntry: Long, value: Float)
    fun trackEntrySetAnimationStart(trackEntry: Long, value: Float)
    /**
     * For a queued entry the delay counts from the start of the entry before it.
     */
    fun trackEntrySetDelay(trackEntry: Long, value: Float)
    fun trackEntrySetListener(trackEntry: Long, renderer: MpPixiRenderer, listener: SpineAnimationStateListener?)
    fun trackEntrySetLoop(trackEntry: Long, loop: Boolean)
    /**
     * The time over which this entry mixes in from the one it follows.
     */
    fun trackEntrySetMixDuration(trackEntry: Long, value: Float)
    fun trackEntrySetMixTime(trackEntry: Long, value: Float)
    fun trackEntrySetReverse(trackEntry: Long, value: Boolean)
    fun trackEntrySetShortestRotation(trackEntry: Long, value: Boolean)
    fun trackEntrySetTimeScale(trackEntry: Long, value: Float)
    /**
     * Once track time reaches this value, the entry is taken off its track.
     */
    fun trackEntrySetTrackEnd(trackEntry: Long, value: Float)
    fun trackEntrySetTrackTime(trackEntry: Long, value: Float)
    fun update(skeletonId: Int, renderer: MpPixiRenderer, deltaTime: Float)
}
