/*
 * Keeps a fixed list of badges in a container that is aligned against the HUD view. doInit fills
 * the list, and start then starts each badge, subscribes to its visibility events and adds the
 * visible badges as children. start must come after doInit, because on an empty list it does
 * nothing. doDispose undoes start by unsubscribing and disposing the badges, then detaches the
 * layout.
 */
package app.badges

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.LayoutHelper
import main.MainModel
import layout.ContainerLayout
import ui.LayoutContainer

class BadgeContainer(private val view: MainModel) : LayoutContainer(createStyle()) {
    private val layout = LayoutHelper(this)
    private val badges: ArrayList<Badge>
    /**
     * Runs for every subscribed badge's visibility event and passes that badge and its current
     * isVisible to DisplayUtil.nestAtDefault on this container.
     */
    private val badgeListener: EventListener<Any?> = EventListener { e: Any? ->
        val event: BadgeEvent = e as BadgeEvent
        val badge: Badge = event.badge
        DisplayUtil.nestAtDefault(this@BadgeContainer, event.badge, badge.isVisible)
    }

    fun updateLayout(isTopMenuVisible: Boolean) {
        val hudView = view.getHudView()
        setX(0f)
        layout.setTarget(hudView)
        // Only the alignment code depends on the top menu; x is always reset to 0 and the HUD view
        // is always the layout target.
        layout.setAlign(if (isTopMenuVisible) 1 else 2)
        layout.update()
    }

    override fun doDispose() {
        val n = badges.size
        run {
            var i = 0
            while (i < n) {
                val b = badges.get(i)
                b.onVisibilityChange.remove(badgeListener)
                // A badge that is already disposed is skipped, so it is not disposed a second
                // time.
                if (!b.isDisposed) {
                    b.dispose()
                }
                i++
            }
        }
        badges.clear()
        if (layout.isAttached()) {
            layout.detach()
        }
        super.doDispose()
    }

    override fun doInit() {
        super.doInit()
        badges.add(HolidayBadge(view))
        badges.add(PelsaLixBadge(view))
        badges.add(FilterBadge(view))
    }

    fun start() {
        val n = badges.size
        run {
            var i = 0
            while (i < n) {
                val b = badges.get(i)
                b.start()
                b.onVisibilityChange.add(badgeListener)
                if (b.isVisible) {
                    addChild(b)
                }
                i++
            }
        }
    }

    init {
        badges = ArrayList<Badge>()
    }

    companion object {
        private fun createStyle(): ContainerLayout {
            return ContainerLayout()
        }
    }
}
