/*
 * Wraps a native skeleton handle, cptr, and passes each call straight to SpineBridge.instance.api
 * with that handle, so every change is made on the native side.
 */
package rs.lib.mp.spine

import n5.SpineBridge
import rs.lib.mp.pixi.MpPixiRenderer

class SpineSkeleton(val cptr: Long, val renderer: MpPixiRenderer) {

    /**
     * A handle of 0 marks a wrapper with no native skeleton behind it.
     */
    val isNull: Boolean
        get() = cptr == 0L


    fun getSkin(): String {
        // A null from the bridge becomes an empty string, so callers never see null.
        return SpineBridge.instance.api.skeletonGetSkin(cptr) ?: ""
    }


    fun setAttachment(slotName: String, attachmentName: String) {
        SpineBridge.instance.api.skeletonSetAttachment(cptr, slotName, attachmentName)
    }

    fun setScaleX(scaleX: Float) {
        SpineBridge.instance.api.skeletonSetScaleX(cptr, scaleX)
    }

    fun setScaleY(scaleY: Float) {
        SpineBridge.instance.api.skeletonSetScaleY(cptr, scaleY)
    }

    fun setSkin(skinName: String) {
        SpineBridge.instance.api.skeletonSetSkin(cptr, skinName)
    }

    fun setToSetupPose() {
        SpineBridge.instance.api.skeletonSetToSetupPose(cptr)
    }

}
