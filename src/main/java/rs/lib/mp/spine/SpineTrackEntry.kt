/*
 * Wraps a native animation track-entry handle and passes reads and writes to
 * SpineBridge.instance.api with that handle. trackDuration is worked out in Kotlin from two bridge
 * reads. mixDuration and timeScale keep their last value on the Kotlin side as well as sending it
 * to native. The companion's onEvent turns raw native handles into new wrappers and hands them to
 * a listener. The JvmName annotations give JVM names that differ between the property accessors
 * and the functions that share their names.
 */
package rs.lib.mp.spine

import n5.SpineBridge
import p3.Callback4
import rs.lib.mp.pixi.MpPixiRenderer

class SpineTrackEntry(val cptr: Long, val renderer: MpPixiRenderer) {

    /**
     * Without this rename, the getter and the isNull() function below would have the same JVM
     * signature.
     */
    @get:JvmName("isNullValue")
    val isNull: Boolean
        get() = cptr == 0L

    val animationEnd: Float
        get() = SpineBridge.instance.api.trackEntryGetAnimationEnd(cptr)

    val animationName: String
        get() = SpineBridge.instance.api.trackEntryGetAnimationName(cptr)

    val animationStart: Float
        get() = SpineBridge.instance.api.trackEntryGetAnimationStart(cptr)

    /**
     * Each read makes two bridge calls. For example, a start of 0.5 and an end of 2.0 give 1.5.
     */
    val trackDuration: Float
        get() = animationEnd - animationStart

    val trackRemainingTime: Float
        get() = SpineBridge.instance.api.trackEntryGetTrackRemainingTime(cptr)

    var trackTime: Float
        get() = SpineBridge.instance.api.trackEntryGetTrackTime(cptr)
        /**
         * The setter is renamed so it does not clash with setTrackTime, which it calls to do the
         * write.
         */
        @JvmName("trackTimeSet") set(value) = setTrackTime(value)

    val isComplete: Boolean
        get() = SpineBridge.instance.api.trackEntryIsComplete(cptr)

    fun isNull(): Boolean = isNull


    /**
     * These Fn names keep the explicit functions apart from the property getters of the same name
     * on the JVM.
     */
    @JvmName("isCompleteFn") fun isComplete(): Boolean = isComplete
    @JvmName("getAnimationNameFn") fun getAnimationName(): String = animationName
    @JvmName("getTrackTimeFn") fun getTrackTime(): Float = trackTime
    @JvmName("getTrackDurationFn") fun getTrackDuration(): Float = trackDuration



    fun setAlpha(alpha: Float) {
        SpineBridge.instance.api.trackEntrySetAlpha(cptr, alpha)
    }

    fun setAnimationEnd(animationEnd: Float) {
        SpineBridge.instance.api.trackEntrySetAnimationEnd(cptr, animationEnd)
    }

    fun setAnimationLast(animationLast: Float) {
        SpineBridge.instance.api.trackEntrySetAnimationLast(cptr, animationLast)
    }

    fun setAnimationStart(animationStart: Float) {
        SpineBridge.instance.api.trackEntrySetAnimationStart(cptr, animationStart)
    }

    fun setDelay(delay: Float) {
        SpineBridge.instance.api.trackEntrySetDelay(cptr, delay)
    }

    /**
     * The renderer passed in goes to both the bridge and the listener, not the one this entry
     * holds.
     */
    fun setListener(renderer: MpPixiRenderer, lambda: Callback4) {
        // Wraps the callback in a listener that forwards every native event to it
        SpineBridge.instance.api.trackEntrySetListener(cptr, renderer, object : SpineAnimationStateListener(renderer) {
            override fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String) {
                lambda.invoke(state, trackIndex, entry, name)
            }
        })
    }

    fun setLoop(loop: Boolean) {
        SpineBridge.instance.api.trackEntrySetLoop(cptr, loop)
    }

    /** The mix into this entry, seconds (as last set through this handle; 0 until set). */
    var mixDuration = 0f
        /**
         * The field is stored before the native call. The getter returns only this cached value,
         * so a change made on the native side is not seen here.
         */
        @JvmName("mixDurationSet") set(value) {
            field = value
            setMixDuration(value)
        }

    /** The speed the entry plays at (as last set through this handle; 1 until set). */
    var timeScale = 1f
        @JvmName("timeScaleSet") set(value) {
            field = value
            setTimeScale(value)
        }

    /**
     * A direct call updates native only, so the mixDuration property can then differ from the
     * native value.
     */
    fun setMixDuration(mixDuration: Float) {
        SpineBridge.instance.api.trackEntrySetMixDuration(cptr, mixDuration)
    }

    fun setMixTime(mixTime: Float) {
        SpineBridge.instance.api.trackEntrySetMixTime(cptr, mixTime)
    }

    fun setReverse(reverse: Boolean) {
        SpineBridge.instance.api.trackEntrySetReverse(cptr, reverse)
    }

    fun setShortestRotation(shortestRotation: Boolean) {
        SpineBridge.instance.api.trackEntrySetShortestRotation(cptr, shortestRotation)
    }

    fun setTimeScale(timeScale: Float) {
        SpineBridge.instance.api.trackEntrySetTimeScale(cptr, timeScale)
    }

    fun setTrackEnd(trackEnd: Float) {
        SpineBridge.instance.api.trackEntrySetTrackEnd(cptr, trackEnd)
    }

    fun setTrackTime(trackTime: Float) {
        SpineBridge.instance.api.trackEntrySetTrackTime(cptr, trackTime)
    }

    companion object {

        fun onEvent(listener: SpineAnimationStateListener, cPtr: Long, trackIndex: Int, entryCptr: Long, name: String) {
            // Each event makes new wrappers. Equality is by reference, so they never equal earlier
            // wrappers for the same native object, even with the same cptr.
            val state = SpineAnimationState(cPtr, listener.renderer)
            val entry = SpineTrackEntry(entryCptr, listener.renderer)
            listener.onEvent(state, trackIndex, entry, name)
        }

    }
}
