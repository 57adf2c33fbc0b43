package main

import scene.CachedLayoutObject

/**
 * The root of the main view's scene: it holds the screens and lays each one out at its own size.
 * refresh() lays the content and its screens out again.
 */
class MainContent : CachedLayoutObject() {
    private val pauseCounter = PauseCounter()
    @get:JvmName("landscapeHostValue")
    val landscapeHost = LandscapeHost()
    @get:JvmName("landscapeContextValue")
    val landscapeContext = LandscapeContext(landscapeHost)

    fun getLandscapeHost(): LandscapeHost = landscapeHost

    fun getLandscapeContext(): LandscapeContext = landscapeContext

    /** Counts the pause requests on the content's play; it plays while none is held. */
    fun getPauseCounter(): PauseCounter = pauseCounter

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
