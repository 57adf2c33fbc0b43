/*
 * Keeps a day-offset label in step with the moment model. A listener added in init runs refresh on
 * each moment change, and start runs it once too. refresh sets the label text, dispatches a
 * BadgeEvent when visibility flips, and invalidates, so layoutContent sizes the badge to the
 * label. doDispose removes the listener.
 */
package app.badges

import font.ColorFilter2
import main.MainModel
import rs.lib.mp.event.EventListener
import text.FilterFactory
import time.TimeUtils

/**
 * Shows how many days ahead the landscape's moment is ("+2") while it shows another day than
 * today; hidden on today.
 */
class FilterBadge(private val view: MainModel) : Badge() {
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("isBadgeVisible")
    override var isVisible = false
        private set
    private val label: ColorFilter2
    private val momentListener = EventListener<Any?> { refresh() }

    init {
        label = FilterFactory.create(view.getStage().getUiManager().getDefaultSkin().getTextStyle())
        addChild(label)
        view.getModel().getMomentModel().moment.onChange.add(momentListener)
    }

    override fun start() {
        refresh()
    }

    private fun refresh() {
        val moment = view.getModel().getMomentModel().moment
        val days = TimeUtils.daysBetween(moment.getDayStartMs(), TimeUtils.startOfDay(moment.getLocalRealTimeMs()))
        val visible = days != 0L
        // A positive count gets a "+" prefix (2 gives "+2"), while a negative one keeps its own
        // minus (-1 gives "-1"). At 0 the badge is hidden, so the old text stays.
        if (visible) label.setText((if (days > 0) "+" else "") + days)
        // The event is sent only when the value changes, so repeated moment changes within the
        // same day send nothing.
        if (isVisible != visible) {
            isVisible = visible
            onVisibilityChange.dispatch(BadgeEvent(this))
        }
        invalidate()
    }

    override fun doDispose() {
        // This removes the same listener instance that init added, so a disposed badge gets no
        // more refresh calls.
        view.getModel().getMomentModel().moment.onChange.remove(momentListener)
        super.doDispose()
    }

    override fun layoutContent() {
        setSize(label.width, label.height)
    }
}
