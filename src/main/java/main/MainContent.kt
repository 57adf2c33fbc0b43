package main

import scene.CachedLayoutObject

/**
 * The root of the main view's scene: it holds the screens and lays each one out at its own size.
 * refresh() lays the content and its screens out again.
 */
class MainContent : CachedLayoutObject() {
    /** Marks the content and its screens stale and lays them out again now. */
    fun refresh() {
        for (child in children) {
            (child as? CachedLayoutObject)?.invalidate()
        }
        invalidate()
        validate()
    }

    override fun doLayout() {
        for (child in children) {
            if (child !is CachedLayoutObject) continue
            child.setSize(getWidth(), getHeight())
            child.validate()
        }
    }
}
