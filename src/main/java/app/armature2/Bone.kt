/*
 * Bone is an armature child that owns at most one slot and forwards most display queries to it,
 * returning null when it has no slot. setArmature keeps the armature's bone list in step on both
 * sides. setSlot passes the bone's current armature on to the slot, so a bone should join its
 * armature before its slot is set.
 */
package app.armature2

import animation.BoneTimeline
import skeleton.BoneData
import fb.MpFbDisplayObject as FbDisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

class Bone: ArmatureChild() {
    companion object {
        fun create(boneData: BoneData): Bone {
            val bone = Bone()
            bone.setName(boneData.name)
            bone.setLength(boneData.length)
            bone.setRotation(boneData.rotation)
            bone.getTransform().setValues(boneData.transform)
            return bone
        }
    }

    private var slot: Slot? = null

    private var boneTimeline: BoneTimeline? = null

    private var armature: Armature? = null

    override fun dispose() {
        super.dispose()
        // Disposing a bone also disposes its slot.
        this.slot?.dispose()
    }

    override fun isReady(): Boolean {
        return super.isReady()
    }

    override fun setArmature(armature: Armature?) {
        // Moving to another armature removes the bone from the old list first; passing null only
        // detaches it.
        if (this.armature == armature) return

        val oldArmature = this.armature
        oldArmature?.removeBone(this)
        this.armature = armature

        armature?.addBone(this)
    }

    private var visible = true

    override fun setVisible(value: Boolean) {
        // Visibility starts true, and only changes are forwarded to the slot.
        if (visible == value) return

        this.visible = value
        this.slot?.setVisible(value)
    }

    fun getDisplayObject(name: String): DisplayObject {
        // Throws IllegalStateException when there is no slot or no child of that name.
        return checkNotNull(getChildByName(name))
    }

    fun getDisplayChild(container: DisplayContainer?, name: String?): DisplayObject? {
        // With no container, the slot's display root is used, which must be a DisplayContainer or
        // the cast throws; with a slot, a null name throws NullPointerException.
        val d = container ?: getDisplayRoot() as DisplayContainer?
        return this.slot?.getChild(d, name!!)
    }

    fun getChildByName(name: String): DisplayObject? {
        return this.slot?.getChildByName(name)
    }

    fun getChildNode(s: String?): DisplayObject? {
        return this.slot?.getChildNode(s!!)
    }

    fun getChildAt(s: String?, i: Int): DisplayObject? {
        return this.slot?.getChildAt(s!!, i)
    }

    fun getChildFrom(d: DisplayContainer?, s: String?, i: Int): DisplayObject? {
        return this.slot?.getChildFrom(d, s!!, i)
    }

    fun setChildIndex(s: String?, i: Int) {
        this.slot?.setChildIndex(s!!, i)
    }

    fun addChildAt(d: DisplayContainer?, s: String?, i: Int) {
        this.slot?.addChildAt(d, s!!, i)
    }

    fun getArmature(): Armature? {
        return this.armature
    }

    fun getDisplayRoot(): Any? {
        return this.slot?.getDisplayRoot()
    }

    fun findDisplayData(name: String): FbDisplayObject? {
        return this.slot?.findDisplayData(name)
    }

    fun getSlot(): Slot? {
        return this.slot
    }

    fun getTimeline(): BoneTimeline? {
        return this.boneTimeline
    }

    fun setSlot(newSlot: Slot?) {
        this.slot = newSlot
        newSlot?.setBone(this)
        this.slot?.setArmature(getArmature())
    }

    fun setTimeline(timeline: BoneTimeline?) {
        this.boneTimeline = timeline
    }

}
