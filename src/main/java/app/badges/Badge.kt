package app.badges

import rs.lib.mp.event.Signal
import scene.CachedLayoutObject

/**
 * A small indicator of the main screen (a holiday, the egg hunt...). It tells on
 * onVisibilityChange (a BadgeEvent) when it wants to be shown or hidden; its container then adds
 * or removes it. layoutContent places its parts and sets its size.
 */
abstract class Badge : CachedLayoutObject() {
    val onVisibilityChange = Signal<Any?>()

    /** The badge wants to be shown (not the display visibility of DisplayObject). */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("isBadgeVisible")
    abstract val isVisible: Boolean

    /** Called by the container once it is ready to show the badge. */
    open fun start() {
    }

    protected open fun layoutContent() {
    }

    override fun doLayout() {
        layoutContent()
    }
}
