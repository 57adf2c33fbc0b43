package app.armature2

import fb.MpFbDisplayObject
import fb.MpFbDisplayObjectHolder
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree
import skeleton.SlotData

/**
 * Shows one display on a bone: a display object from the sprite tree, or a child armature. The
 * display sits in the armature's display container, in slot order, and follows the bone's world
 * transform (scaled by the skeleton's extra scale) unless the slot has a custom transform, which
 * leaves the display's placement to its owner.
 */
class Slot {
    private var bone: Bone? = null
    private var armature: Armature? = null
    private var slotData: SlotData? = null
    private var display: Any? = null
    private var spriteTree: SpriteTree? = null
    private var extraScale = 1f
    private var customTransform = false
    private var visible = true
    private val displayTransform = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    fun getSlotData(): SlotData? = slotData

    fun setSlotData(data: SlotData?) {
        slotData = data
    }

    fun setBone(bone: Bone?) {
        this.bone = bone
    }

    fun setArmature(armature: Armature?) {
        if (this.armature == armature) return
        val dob = getDisplayObject()
        if (dob != null) dob.parent?.removeChild(dob)
        this.armature?.removeSlot(this)
        this.armature = armature
        armature?.addSlot(this)
        if (dob != null) armature?.getDisplay()?.addChild(dob)
    }

    fun setSpriteTreeFor(tree: SpriteTree?) {
        spriteTree = tree
    }

    /**
     * The scale of the art relative to the skeleton; null means 1.
     */
    fun setDisplayData(extraScale: Float?) {
        this.extraScale = extraScale ?: 1f
    }

    fun setCustomTransform(enabled: Boolean) {
        customTransform = enabled
    }

    /**
     * Replaces the display (a DisplayObject or an Armature); the old one leaves the armature's
     * container and the new one is appended to it, shown as the slot's visibility says.
     */
    fun setDisplay(o: Any?) {
        val old = getDisplayObject()
        if (old != null) old.parent?.removeChild(old)
        display = o
        val dob = getDisplayObject() ?: return
        dob.isVisible = visible
        armature?.getDisplay()?.addChild(dob)
        val b = bone
        if (b != null) applyBoneTransform(b.worldTransform)
    }

    fun getDisplayRoot(): Any? = display

    fun getChildArmature(): Armature? = display as? Armature

    private fun getDisplayObject(): DisplayObject? {
        return when (val d = display) {
            is Armature -> d.getDisplay()
            is DisplayObject -> d
            else -> null
        }
    }

    private fun getRootContainer(): DisplayContainer? = getDisplayObject() as? DisplayContainer

    /**
     * Places the display at the bone's [world] transform times scale(extraScale).
     */
    fun applyBoneTransform(world: FloatArray) {
        if (customTransform) return
        val dob = getDisplayObject() ?: return
        val m = displayTransform
        val s = extraScale
        m[0] = world[0] * s; m[1] = world[1] * s; m[2] = world[2]
        m[3] = world[3] * s; m[4] = world[4] * s; m[5] = world[5]
        dob.setCustomTransform(m)
    }

    fun setVisible(value: Boolean) {
        visible = value
        getDisplayObject()?.isVisible = value
    }

    fun getChild(container: DisplayContainer?, name: String): DisplayObject? {
        return container?.getChildByNameOrNull(name)
    }

    fun getChildByName(name: String): DisplayObject? = getRootContainer()?.getChildByNameOrNull(name)

    /**
     * The descendant at a "/"-separated path of names below the display, e.g. "head/eye".
     */
    fun getChildNode(path: String): DisplayObject? {
        var current: DisplayObject? = getDisplayObject()
        for (name in path.split('/')) {
            if (name.isEmpty()) continue
            current = (current as? DisplayContainer)?.getChildByNameOrNull(name) ?: return null
        }
        return current
    }

    /**
     * Child [i] of the display's child named [name].
     */
    fun getChildAt(name: String, i: Int): DisplayObject? = getChildFrom(getRootContainer(), name, i)

    /**
     * Child [i] of [container]'s child named [name].
     */
    fun getChildFrom(container: DisplayContainer?, name: String, i: Int): DisplayObject? {
        val c = container?.getChildByNameOrNull(name) as? DisplayContainer ?: return null
        return if (i in 0 until c.children.size) c.getChildAt(i) else null
    }

    /**
     * Moves the display's child named [name] to index [i].
     */
    fun setChildIndex(name: String, i: Int) {
        val root = getRootContainer() ?: return
        val child = root.getChildByNameOrNull(name) ?: return
        root.addChildAt(child, i)
    }

    /**
     * Puts [child], named [name], into the display at index [i] (-1 appends).
     */
    fun addChildAt(child: DisplayContainer?, name: String, i: Int) {
        if (child == null) return
        val root = getRootContainer() ?: return
        child.name = name
        root.addChildAt(child, i)
    }

    /**
     * The sprite tree node of the display's child [name], or of the tree's exported node of that
     * name.
     */
    fun findDisplayData(name: String): MpFbDisplayObject? {
        val holder = getDisplayObject()?.data as? MpFbDisplayObjectHolder
        return holder?.findChild(name) ?: spriteTree?.findDob(name)
    }

    /**
     * Takes the display off the armature and disposes it (a child armature with it).
     */
    fun dispose() {
        val dob = getDisplayObject()
        if (dob != null) {
            dob.parent?.removeChild(dob)
        }
        when (val d = display) {
            is Armature -> d.dispose()
            is DisplayObject -> d.dispose()
        }
        display = null
        armature?.removeSlot(this)
        armature = null
        bone = null
    }
}
