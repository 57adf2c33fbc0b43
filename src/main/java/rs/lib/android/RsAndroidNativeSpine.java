/*
 * Singleton implementing NativeSpine entirely with native methods that drive Spine skeletal
 * animation. Skeletons are addressed by an int id together with an MpPixiRenderer, while animation
 * data, animation states, skeletons and track entries are passed as long native handles. The Java
 * side holds no state: results come back as return values or in caller-supplied arrays. The native
 * library must be loaded before any call.
 */
package rs.lib.android;

import nativeapi.NativeSpine;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.spine.SpineAnimationStateListener;

public final class RsAndroidNativeSpine implements NativeSpine {
    public static final RsAndroidNativeSpine instance = new RsAndroidNativeSpine();

    /**
     * Mix durations set how long Spine crossfades between animations: a default for every pair,
     * and an override for one from/to pair by name.
     */
    @Override
    public native void animDataSetDefaultMix(long animData, float duration);

    @Override
    public native void animDataSetMix(long animData, String fromName, String toName, float duration);

    /**
     * Queues a named animation on a track to start after delay, whereas animStateSetAnimation
     * replaces the track's current animation at once; both return a long handle.
     */
    @Override
    public native long animStateAddAnimation(long animState, MpPixiRenderer renderer, int trackIndex, String name, boolean loop, float delay);

    /**
     * Queues an empty animation that mixes the track out over mixDuration after delay.
     */
    @Override
    public native long animStateAddEmptyAnimation(long animState, MpPixiRenderer renderer, int trackIndex, float mixDuration, float delay);

    /**
     * Clears one track by index, or every track with the plural form.
     */
    @Override
    public native void animStateClearTrack(long animState, int trackIndex);

    @Override
    public native void animStateClearTracks(long animState);

    @Override
    public native void animStateDisableQueue(long animState);

    @Override
    public native void animStateEnableQueue(long animState);

    /**
     * Returns a long handle for the entry on the given track.
     */
    @Override
    public native long animStateGetCurrent(long animState, int trackIndex);

    @Override
    public native boolean animStateHasAnimation(long animData, MpPixiRenderer renderer, String name);

    @Override
    public native long animStateSetAnimation(long animState, MpPixiRenderer renderer, int trackIndex, String name, boolean loop);

    @Override
    public native long animStateSetEmptyAnimation(long animState, MpPixiRenderer renderer, int trackIndex, float mixDuration);

    /**
     * Sets an empty animation on every track of the state at once.
     */
    @Override
    public native void animStateSetEmptyAnimations(long animState, MpPixiRenderer renderer, float mixDuration);

    /**
     * The listener receives the state's animation events back from native code.
     */
    @Override
    public native void animStateSetListener(long animState, MpPixiRenderer renderer, SpineAnimationStateListener listener);

    @Override
    public native void animStateSetTimeScale(long animState, float value);

    @Override
    public native void attachSkeletonToSlot(int skeletonId, MpPixiRenderer renderer, String slotName, String attachmentName, float scaleX, float scaleY, float offsetX, float offsetY, float offsetAngle, float offset, float deltaTime, int width, int height, float rate);

    @Override
    public native int freeSkeleton(int skeletonId, MpPixiRenderer renderer);

    /**
     * getBounds and getSlotAtlasRegion write their output into the caller's float array, which
     * must be large enough for what native code stores.
     */
    @Override
    public native void getBounds(int skeletonId, MpPixiRenderer renderer, int slotIndex, float[] point);

    @Override
    public native int getSlotAtlasRegion(int skeletonId, MpPixiRenderer renderer, String slotName, float[] result);

    /**
     * Hands the file names with their bytes, the atlas bytes and a long array to native code; its
     * int result has the same type as the skeletonId the other methods take.
     */
    @Override
    public native int loadSkeleton(MpPixiRenderer renderer, String baseDir, String[] fileNames, byte[] atlas, byte[][] fileData, long[] animData);

    @Override
    public native void renderSkeleton(int skeletonId, MpPixiRenderer renderer, int atlasIndex);

    /**
     * Color values are passed as float arrays; the slot variant also takes a premultiplied flag.
     */
    @Override
    public native void setColor(int skeletonId, MpPixiRenderer renderer, float[] values, float[] value1);

    @Override
    public native void setColorForSlot(int skeletonId, MpPixiRenderer renderer, String slotName, float[] values, float[] value1, boolean premultiplied);

    @Override
    public native void setSkeleton(int skeletonId, MpPixiRenderer renderer, String name, long[] skeletonData);

    /**
     * Methods taking a long skeleton handle read or change that skeleton directly: skin, slot
     * attachment, scale, and reset to the setup pose.
     */
    @Override
    public native String skeletonGetSkin(long skeleton);

    @Override
    public native void skeletonSetAttachment(long skeleton, String slotName, String attachmentName);

    @Override
    public native void skeletonSetScaleX(long skeleton, float value);

    @Override
    public native void skeletonSetScaleY(long skeleton, float value);

    @Override
    public native void skeletonSetSkin(long skeleton, String name);

    @Override
    public native void skeletonSetToSetupPose(long skeleton);

    /**
     * Track-entry accessors read and set one entry: times, alpha, delay, mixing, loop, reverse,
     * shortest rotation and time scale.
     */
    @Override
    public native float trackEntryGetAnimationEnd(long trackEntry);

    @Override
    public native String trackEntryGetAnimationName(long trackEntry);

    @Override
    public native float trackEntryGetAnimationStart(long trackEntry);

    @Override
    public native float trackEntryGetTrackRemainingTime(long trackEntry);

    @Override
    public native float trackEntryGetTrackTime(long trackEntry);

    @Override
    public native boolean trackEntryIsComplete(long trackEntry);

    @Override
    public native void trackEntrySetAlpha(long trackEntry, float value);

    @Override
    public native void trackEntrySetAnimationEnd(long trackEntry, float value);

    @Override
    public native void trackEntrySetAnimationLast(long trackEntry, float value);

    @Override
    public native void trackEntrySetAnimationStart(long trackEntry, float value);

    @Override
    public native void trackEntrySetDelay(long trackEntry, float value);

    @Override
    public native void trackEntrySetListener(long trackEntry, MpPixiRenderer renderer, SpineAnimationStateListener listener);

    @Override
    public native void trackEntrySetLoop(long trackEntry, boolean loop);

    @Override
    public native void trackEntrySetMixDuration(long trackEntry, float value);

    @Override
    public native void trackEntrySetMixTime(long trackEntry, float value);

    @Override
    public native void trackEntrySetReverse(long trackEntry, boolean value);

    @Override
    public native void trackEntrySetShortestRotation(long trackEntry, boolean value);

    @Override
    public native void trackEntrySetTimeScale(long trackEntry, float value);

    @Override
    public native void trackEntrySetTrackEnd(long trackEntry, float value);

    @Override
    public native void trackEntrySetTrackTime(long trackEntry, float value);

    /**
     * Advances the skeleton's animation by deltaTime.
     */
    @Override
    public native void update(int skeletonId, MpPixiRenderer renderer, float deltaTime);

    /**
     * Private so the instance field is the only object of this class.
     */
    private RsAndroidNativeSpine() {
    }
}
