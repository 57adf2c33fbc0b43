/*
 * Keeps an ordered list of child display objects and keeps each child's inherited state in step
 * with this node. Attaching a child detaches it from any old parent and sets its parent. It then
 * marks the child's world alpha, clip, transform and visibility stale, refreshes its enabled state
 * and color transform, sets its stage root and calls afterAdded. The invalidate methods recurse
 * through the subtree. The color-transform path caches the composite of this node and its parent
 * and pushes it to the children.
 */
package rs.lib.mp.pixi

import color.ColorTransforms
import core.Logger

open class DisplayContainer: DisplayObject() {
	private var isReported = false
	private var lastColorTransform: FloatArray? = null
	var children = ArrayList<DisplayObject>()


	init {
		isRenderable = false
	}

	/**
	 * The child is removed from its old parent first, even when that parent is this node, so it
	 * never appears twice in children.
	 */
	open fun addChild(child: DisplayObject) {
		val me = this

		if (!isReported) {
			isReported = true
		}

		// remove parent, even if parent is me

		val parent = child.parent
		parent?.removeChild(child)

		child.parent = me
		child.invalidateWorldAlpha()
		child.invalidateWorldClipRect()
		child.invalidateWorldTransform(true)
		child.invalidateWorldVisible()
		child.updateWorldEnabled()
		child.updateColorTransform()
		child.stageRoot = stage

		children.add(child)

		child.afterAdded()
	}

	/**
	 * Adds the [child] at the given index [i].
	 * Use -1 to append.
	 */

	open fun addChildAt(child: DisplayObject, i: Int) {
		val threadController = getThreadController()
		threadController.checkThread()
		// Valid indices run from -1 to size. If the child already belongs here, the list is only
		// reordered: no invalidation and no afterAdded.
		if (i < -1 || i > children.size) {
			throw IndexOutOfBoundsException()
		}
		val oldParent = child.parent
		val me = this
		if (oldParent == me) {
			this.children.remove(child)
			// the list is one shorter after the removal, so the old last index appends
			if (i == -1 || i >= children.size) {
				children.add(child)
			} else {
				children.add(i, child)
			}
			return
		}
		if (oldParent != null) {
			oldParent.removeChild(child)
		}
		// As in addChild, the color transform is updated once the parent is set.
		if (i == -1 || i == children.size) {
			children.add(child)
		} else {
			children.add(i, child)
		}

		child.parent = me
		child.invalidateWorldAlpha()
		child.invalidateWorldClipRect()
		child.invalidateWorldTransform(true)
		child.invalidateWorldVisible()
		child.updateWorldEnabled()
		child.updateColorTransform()
		child.stageRoot = stageRoot

		child.afterAdded()
	}

	override fun dispose() {
		if (isDisposed) {
			Logger.warning("DisplayObjectContainer() Attempt to dispose for the second time, name=$name")
			return
		}
		doBeforeChildrenDispose()
		// This loop ends only once disposing a child takes it out of children. Disposing from the
		// end leaves the earlier indices in place.
		while (!children.isEmpty()) {
			children.last().dispose()
		}
		super.dispose()
	}

	override fun dragged() {
		for (i in 0 until children.size) {
			children[i].dragged()
		}
		super.dragged()
	}

	/** The children, bottom first ([children]). */
	@JvmName("childrenList")
	fun getChildren(): ArrayList<DisplayObject> = children

	fun getChildAt(i: Int): DisplayObject {
		return children.get(i)
	}

	fun getChildByName(name: String): DisplayObject {
		val child = getChildByNameOrNull(name)
		return child ?: throw IllegalStateException("$name missing")
	}

	/**
	 * A deep search is depth-first: each child's name is checked before that child's own subtree,
	 * so the first match in that order wins.
	 */
	fun getChildByNameOrNull(name: String, deep: Boolean = false): DisplayObject? {
		children.forEach {
			if (it.name == name) return it
			if (deep && it is DisplayContainer) {
				val child = it.getChildByNameOrNull(name, true)
				if (child != null) return child
				else return@forEach
			}
		}
		return null
	}

	fun getChildIndexByName(name: String): Int {
		children.forEachIndexed { index, displayObject ->
			if (displayObject.name == name) return index
		}
		return -1
	}

	override fun getCompositeColorTransform(): FloatArray? {
		if (isColorTransformInvalid) {
			updateColorTransform()
		}
		return lastColorTransform
	}

	override fun setCompositeColorTransform(value: FloatArray?) {
		super.setCompositeColorTransform(value)
		lastColorTransform = value
	}

	override fun getStageRoot(): PixiStage? {
		return super.getStageRoot()
	}

	override fun setStageRoot (stageRoot: PixiStage?) {
		super.setStageRoot(stageRoot)
		val size = this.children.size
		var i  = 0
		var size2 =size
		// If assigning the stage root disposes a child, the loop expects that child to have left
		// the list, so it repeats the index and lowers the bound.
		while (i < size2) {
			val c = children.get(i)
			c.stageRoot = stageRoot
			if (c.isDisposed) {
				i--
				size2--
			}
			i++
		}
		if (stageRoot != null) {
			this.doAfterChildrenAdded()
		}
	}

	override fun globalHitTest(x: Float, y: Float): Boolean {
		// This node's own area counts only when wantHitTest is true. Hidden children are skipped,
		// and the first child that hits ends the search.
		if (wantHitTest() && super.globalHitTest(x, y)) return true

		for (i in 0 .. children.size-1) {
			val c = getChildAt(i)
			if (!c.isVisible()) continue
			if (c.globalHitTest(x, y)) return true
		}
		return false
	}

	fun hasChild(name: String, deep: Boolean = false): Boolean {
		return getChildByNameOrNull(name, deep) != null
	}

	override fun invalidateColorTransform() {
		children.forEach {
			it.invalidateColorTransform()
		}
		isColorTransformInvalid = true
	}

	override fun invalidateWorldAlpha() {
		// An already invalid node stops the recursion, which relies on its subtree being invalid
		// already.
		if (isWorldAlphaInvalid) return
		super.invalidateWorldAlpha()
		children.forEach {
			it.invalidateWorldAlpha()
		}
	}

	override fun invalidateWorldClipRect() {
		if (isWorldClipRectInvalid) return
		super.invalidateWorldClipRect()
		children.forEach {
			it.invalidateWorldClipRect()
		}
	}

	override fun invalidateWorldTransform(deep: Boolean) {
		// A deep call always recurses; a shallow call stops at a node that is already invalid.
		if (!deep && isWorldTransformInvalid) return
		super.invalidateWorldTransform(deep)
		children.forEach {
			it.invalidateWorldTransform(deep)
		}
	}

	override fun invalidateWorldVisible() {
		if (isWorldVisibleInvalid) return
		super.invalidateWorldVisible()
		children.forEach {
			it.invalidateWorldVisible()
		}
	}

	fun queryChildren(regex: Regex): List<DisplayObject> {
		val list = ArrayList<DisplayObject>()
		children.forEach {
			// Children with a null name never match, and containsMatchIn accepts a match anywhere
			// in the name.
			if (it.name?.let { regex.containsMatchIn(it) } ?: false) {
				list.add(it)
			}
		}
		return list
	}

	open fun removeChild(child: DisplayObject) {
		getThreadController().checkThread()
		val i = children.indexOf(child)
		if (i == -1) {
			throw RuntimeException("child not found, child=" + child + ", this=" + this)
		}
		child.parent = null
		// The stage root is cleared only when it is set, so the stage-root setter does not run for
		// an unstaged child.
		if (child.stageRoot != null) {
			child.stageRoot = null
		}
		children.removeAt(i)
		child.afterRemoved()
	}

	fun removeChildren() {
		getThreadController().checkThread()
		val size = children.size
		// removeChild shifts the list each time, so index 0 is always the next child to remove.
		for (i in 0 .. size-1) {
			val c = children[0]
			this.removeChild(c)
		}
	}

	/**
	 * Without a parent transform the node's own transform (possibly null) is used. Without its own
	 * transform the parent's array is shared as it is. When both exist, they are concatenated into
	 * an array this node owns, created once.
	 */
	override fun updateColorTransform() {
		val parentWorldColorTransform =  parent?.getCompositeColorTransform()
		if (parentWorldColorTransform == null) {
			lastColorTransform = getColorTransform()
		} else {
			if (getColorTransform() == null) {
				lastColorTransform = parentWorldColorTransform
			}
			else {
				if (super.getCompositeColorTransform() == null) {
					setCompositeColorTransform(ColorTransforms.create())
				}
				// the own stored array is used directly; the overridden getter would re-enter this method while the transform is still invalid
				ColorTransforms.concat(getColorTransform(), parentWorldColorTransform, super.getCompositeColorTransform())
				lastColorTransform = super.getCompositeColorTransform()
			}
		}
		// The flag is cleared before the children apply, so a child that reads this composite gets
		// the cached array and does not recompute it.
		isColorTransformInvalid = false
		for (i in 0 .. children.size-1) {
			val c = children[i]
			c.applyColorTransform()
		}
	}

	override fun updateTransform() {
		super.updateTransform()
		children.forEach {
			it.updateTransform()
		}
	}

	override fun updateWorldEnabled() {
		super.updateWorldEnabled()
		children.forEach {
			it.updateWorldEnabled()
		}
	}

	protected open fun doAfterChildrenAdded() {
	}

	protected open fun doBeforeChildrenDispose() {
	}

}
