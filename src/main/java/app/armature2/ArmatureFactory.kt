/*
 * Builds armatures from skeleton data and a sprite tree. buildArmature creates the container,
 * bones and slots, and each slot then gets either a nested armature or a display object looked up
 * in the sprite tree. setSkeletonData and setSpriteTree must be called before getArmature, since
 * both fields are lateinit. customTransform and useFbData must also be set beforehand to affect
 * the slots that get built.
 */
package app.armature2

import skeleton.ArmatureData
import skeleton.SkeletonData
import fb.MpFbDisplayObjectHolder as FbDisplayData
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MatrixUtil
import rs.lib.mp.pixi.SpriteTree
import core.Logger

open class ArmatureFactory: EventDispatcher() {
	private lateinit var skeletonData: SkeletonData
	private lateinit var spriteTree: SpriteTree
	var pathPrefix: String? = null

    /**
     * Passed to every slot created by newSlot().
     */
	private var customTransform = false
	var useFbData = false

    private var loaded = false
	private fun buildArmature(data: ArmatureData): Armature {
		val armature = newArmature()
		armature.name = data.name
        armature.getDisplay().name = armature.name
		armature.setArmatureData(data)
        armature.getAnimationState().setTracks(data.getTracks())
        addBones(armature)
        createSlots(armature)
		// A zero-length advance runs the animation state once and flushes any queued events before
		// the armature is returned.
		armature.advanceTime(0L)
        return armature
	}

	private fun createArmatureByName(s: String): Armature? {
		val data = skeletonData.getArmatureData(s) ?: return null
		return buildArmature(data)
    }

	private fun addBones(a: Armature) {
		val data = checkNotNull(a.getArmatureData())
		for (boneData in data.getBoneDataList()) {
			val bone = Bone.create(boneData)
			a.attachBone(bone)
		}
	}

	private fun createSlots(a: Armature) {
        val data = checkNotNull(a.getArmatureData())
		// Slots whose bone name matches no bone are skipped. Every other slot is attached to its
		// bone before its display is resolved, so a slot skipped below stays on the bone without a
		// display.
		data.reset()

		val list = data.getSlotDataList()
		var i = 0
		while (i < list.size) {
			val slotData = list[i]
			val bone = a.findBone(slotData.boneName)
			if (bone != null) {
				val slot = newSlot()
				slot.setSlotData(slotData)
				bone.setSlot(slot)
				val s = slotData.display().name()
				val displayData = slotData.display()
				val o: Any
				if (displayData.type() == "armature") {
					// An armature-type display is built recursively from the skeleton data's
					// armature of that name and becomes the slot's display.
					val childData = getSkeletonData().getArmatureData(displayData.name()) ?: throw IllegalStateException("Required value was null.")
					o = buildArmature(childData)
				} else {
					// For example, pathPrefix tree and display name leaf give tree/leaf.
					val fullName = pathPrefix + "/" + s
					var dob: DisplayObject? = null
					// With FlatBuffers data, both the display object and its FlatBuffers node must
					// be found; the node is then attached as the object's data.
					if (useFbData) {
						dob = getSpriteTree().getDisplayObject(fullName)
						if (dob == null) {
							Logger.warn("dob is null, fullName=" + fullName)
							i++
							continue
						}
						val fbDob = getSpriteTree().findDob(fullName)
						if (fbDob == null) {
							Logger.warn("fbDob is null, fullName=" + fullName)
							i++
							continue
						}
						val mpDob = dob
						mpDob.data = FbDisplayData(fbDob)
						slot.setSpriteTreeFor(getSpriteTree())
					} else {
						dob = getSpriteTree().getDisplayObject(fullName)
						if (dob == null) {
							Logger.warn("dob is null, fullName=" + fullName)
						}
					}
					if (dob == null) {
						Logger.warn("dob not found, fullName=" + fullName + ", skipped")
						i++
						continue
					}
					dob.setCustomTransform(MatrixUtil.identity3x3())
					val displayObject = dob
					// The object is renamed to the short display name, not the full path.
					displayObject.name = s
					o = displayObject
				}

				slot.setDisplay(o)
			}
			i++
		}
	}

	private fun newArmature(): Armature {
		val d = DisplayContainer()
		return Armature(d)
	}

	private fun newSlot(): Slot {
		val slot = Slot()
		slot.setDisplayData(skeletonData.extraScale)
		slot.setCustomTransform(customTransform)
		return slot
	}

	fun getArmature(s: String): Armature {
		val result = createArmatureByName(s)
		return result ?: throw IllegalStateException("Required value was null.")
	}

	fun finishLoading(refreshData: Boolean) {
        loaded = true
        if (refreshData) skeletonData.refresh()
	}

    fun getSkeletonData(): SkeletonData {
        return this.skeletonData
    }

    fun getSpriteTree(): SpriteTree {
        return this.spriteTree
    }

    fun setCustomTransform(enabled: Boolean) {
        this.customTransform = enabled
    }

    fun setSkeletonData(data: SkeletonData) {
        this.skeletonData = data
    }

	fun setSpriteTree(tree: SpriteTree) {
		this.spriteTree = tree
    }
}
