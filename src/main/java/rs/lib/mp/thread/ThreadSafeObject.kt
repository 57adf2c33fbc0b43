package rs.lib.mp.thread

import core.Clock

/**
 * An object that belongs to the thread that made it until it is sealed: before, every access must
 * come from that thread; once sealed it no longer changes and any thread may read it. Inter-thread
 * children follow their parent: they are sealed with it and checked against its thread.
 */
open class ThreadSafeObject {
    private var threadController: ThreadController = Clock.thread()
    private var isThreadProtected = true
    var isSealed = false
        private set
    private val interThreadChildren = ArrayList<ThreadSafeObject>()

    fun setThreadProtected(value: Boolean) {
        isThreadProtected = value
    }

    /** Throws when called off the owner's thread while the object can still change. */
    fun assertThread() {
        if (!isThreadProtected || isSealed) return
        threadController.assertThread()
    }

    /** Throws when the object is sealed (it may not change any more). */
    fun assertSeal() {
        check(!isSealed) { "${javaClass.simpleName} is sealed" }
    }

    /** Makes the object and its children read-only. */
    open fun seal() {
        isSealed = true
        interThreadChildren.forEach { it.seal() }
    }

    /** Runs [block] with the object and its children open to changes, then seals them again as before. */
    fun modifySealed(block: () -> Unit) {
        val wasSealed = isSealed
        setSealed(false)
        try {
            block()
        } finally {
            if (wasSealed) seal()
        }
    }

    private fun setSealed(value: Boolean) {
        isSealed = value
        interThreadChildren.forEach { it.setSealed(value) }
    }

    /** Hands the object and its children over to the thread of [controller]. */
    fun moveToThread(controller: ThreadController) {
        threadController = controller
        interThreadChildren.forEach { it.moveToThread(controller) }
    }

    fun addInterThreadChild(child: ThreadSafeObject) {
        child.threadController = threadController
        if (isSealed) child.seal()
        interThreadChildren.add(child)
    }

    fun removeInterThreadChild(child: ThreadSafeObject) {
        interThreadChildren.remove(child)
    }
}
