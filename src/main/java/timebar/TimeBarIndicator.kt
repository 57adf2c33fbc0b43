/*
 * Labels are kept in a list and reused across layouts, so each new layout creates text fields only
 * when it needs more than it has. Spare labels are hidden. Setting filter throws them all away.
 * doLayout draws nothing until filter is set.
 */
package timebar

import font.ColorFilter2
import font.ShadowFilter
import scene.CachedLayoutObject
import text.FilterFactory
import time.TimeUtils
import kotlin.math.floor

/**
 * The hour marks over a time bar's stripe: the hour written above its place on the bar, every
 * hour or every 2, 3 or 6 hours, whichever leaves the labels room enough.
 */
class TimeBarIndicator(private val host: TimeBar) : CachedLayoutObject() {
    var filter: ShadowFilter? = null
        set(value) {
            field = value
            // A new style discards every label, so the next layout makes all labels again in that
            // style.
            removeChildren()
            labels.clear()
            invalidate()
        }
    private val labels = ArrayList<ColorFilter2>()

    override fun setColor(value: Int) {
        if (getColor() == value) return
        super.setColor(value)
        invalidate()
    }

    /** Lays the marks out again now. */
    fun refresh() {
        invalidate()
        validate()
    }

    override fun doLayout() {
        val style = filter ?: return
        val density = host.requireStage().getStyle().getDensity()
        val moment = host.moment
        val dayStart = moment.getDayStartMs()
        val start = if (moment.isToday()) TimeUtils.localNow(moment.timeZone) else dayStart
        var time = (start / HOUR_MS + 1) * HOUR_MS
        // The width of one hour in pixels, measured at the first mark.
        val hourWidth = host.timeToX(time + HOUR_MS) - host.timeToX(time)
        // Picks the smallest step that keeps labels at least 32 density-scaled px apart. With
        // hourWidth 12 at density 1, steps 1 (12) and 2 (24) fail and step 3 (36) passes. When
        // even 6 hours is too narrow, 6 is still used.
        val step = STEPS.firstOrNull { it * hourWidth >= MIN_SPACING * density } ?: STEPS.last()
        val end = dayStart + 2 * TimeUtils.DAY_MS
        var used = 0
        while (time <= end) {
            val hour = TimeUtils.hoursOf(time).toInt()
            val x = host.timeToX(time)
            // The test uses the hour of the day, so with step 3 the labels fall on 0, 3, 6 and so
            // on, whatever the first mark is.
            if (hour % step == 0 && x >= 0 && x <= width) {
                // Earlier labels are reused in order, and a new one is created and added only when
                // the list runs out.
                val label = if (used < labels.size) labels[used] else FilterFactory.create(style).also {
                    labels.add(it)
                    addChild(it)
                }
                used++
                label.isVisible = true
                label.setText(hour.toString())
                label.setMultColor(getColor())
                // Centred on the mark's mirrored x and aligned to the indicator's bottom edge.
                label.x = floor(host.mirrorX(x) - label.width / 2f)
                label.y = floor(height - label.height)
            }
            time += HOUR_MS
        }
        // Labels left over from a layout that had more marks are hidden rather than removed.
        for (i in used until labels.size) labels[i].isVisible = false
    }

    companion object {
        private const val HOUR_MS = 3600000L
        private const val MIN_SPACING = 32f
        private val STEPS = intArrayOf(1, 2, 3, 6)
    }
}
