/*
 * Holds an armature's bones, slots and animation state, and drives them once per frame.
 * advanceTime moves the animation on, then each slot's child armature, and then dispatches the
 * events queued in pendingEvents. A dispose requested during that pass waits until the pass ends,
 * using the updating and disposeRequested flags.
 */
package app.armature2

import skeleton.ArmatureData
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayContainer
import animation.AnimationUtils2

class Armature(private val display: DisplayContainer) : EventDispatcher() {

	var name: String? = null
	private var cache: Any? = null
	private var armatureData: ArmatureData? = null
	var pendingEvents = ArrayList<Event>()
	private val slots = ArrayList<Slot>()
	private val bones = ArrayList<Bone>()
	private val animationState = AnimationUtils2(this)
	private var disposeRequested = false
	private var updating = false

	fun attachBone(bone: Bone) {
        bone.setArmature(this)
    }

	fun addBone(bone: Bone) {
		// A bone already in the list (by equals) is not added again.
		if (bones.indexOf(bone) != -1) return
		bones.add(bone)
	}

	fun addSlot(slot: Slot) {
		if (slots.indexOf(slot) != -1) return
		slots.add(slot)
	}

	fun advanceTime(time: Long) {
		updating = true

        animationState.advanceTime(time)

		// Slots are walked from last to first, and a slot without a child armature is skipped.
		var i = slots.size - 1
		while (i >= 0) {
			slots[i].getChildArmature()?.advanceTime(time)
			i--
		}

		if (pendingEvents.size != 0) {
			for (i in 0 until pendingEvents.size) {
				dispatchEvent(pendingEvents[i])
			}
			// Events are dispatched in queue order and then dropped, so each one fires once.
			pendingEvents.clear()
		}
		updating = false

		if (disposeRequested) {
			dispose()
		}
	}

	fun dispose() {
		// Setting the flag first also turns removeBone and removeSlot into no-ops, so only the
		// clear calls below shrink the lists.
		disposeRequested = true
		// disposal is deferred until advanceTime() has finished
		if (updating) return
		cache = null
		animationState.dispose()
		var i = 0
		val sl = slots.size
		while (i < sl) {
			slots[i].dispose()
			i++
		}

		i = 0
		val bl = bones.size
		while (i < bl) {
			bones[i].dispose()
			i++
		}
		bones.clear()
		slots.clear()

		pendingEvents.clear()
		armatureData = null
	}

	fun getBone(name: String?): Bone {
		return checkNotNull(findBone(name))
	}

	/**
	 * A linear scan returns the first bone whose name equals name; getBone turns a miss into an
	 * IllegalStateException.
	 */
	fun findBone(name: String?): Bone? {
		var i = 0
		val l = bones.size
		while (i < l) {
			val bone = bones[i]
			if (bone.getName() == name) return bone

			i++
		}
		return null
	}

	/** The armature's animation state (see [getAnimationState]). */
	val animation: AnimationUtils2
		@JvmName("animationValue") get() = animationState

	fun getAnimation(): AnimationUtils2 = animationState

	fun getAnimationState(): AnimationUtils2 {
		return animationState
	}

	fun getArmatureData(): ArmatureData? {
		return armatureData
	}

	fun getBones(): ArrayList<Bone> {
		return bones
	}

	fun getDisplay(): DisplayContainer {
		return display
	}

	/** The armature's picture (as [getDisplay]). */
	fun getDisplayObject(): DisplayContainer = display

	/** Moves the animation on by [timeMs] (as [advanceTime]). */
	fun advance(timeMs: Long) = advanceTime(timeMs)

	fun removeBone(bone: Bone) {
        if (disposeRequested) return
		bones.remove(bone)
	}

	fun removeSlot(slot: Slot) {
		if (disposeRequested) return
		slots.remove(slot)
	}

	fun setArmatureData(data: ArmatureData?) {
		armatureData = data
	}
}
