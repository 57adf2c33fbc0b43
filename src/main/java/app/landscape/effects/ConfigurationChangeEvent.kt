package app.landscape.effects

import landscape.LandscapePart

/**
 * A landscape part that lays itself out: [onLayout] runs when it becomes ready (attached with a
 * sprite), when the view is resized and on [invalidateLayout]; [updatePosition] runs on
 * [invalidatePosition]. Subclasses get [onDetach] when the part leaves the scene.
 */
open class ConfigurationChangeEvent(path: String) : LandscapePart(path) {
    /** Attached and holding its sprite, so layout may read the view and the sprite's children. */
    val isReady: Boolean
        get() = attached && sprite != null

    fun invalidateLayout() {
        if (isReady) onLayout()
    }

    fun invalidatePosition() {
        if (isReady) updatePosition()
    }

    protected open fun onLayout() {}

    protected open fun onDetach() {}

    override fun onResizeInternal() {
        invalidateLayout()
    }

    override fun onAttachShallow() {
        invalidateLayout()
    }

    override fun onDetachShallow() {
        onDetach()
    }
}
