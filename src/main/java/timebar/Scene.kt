/*
 * Rebuilds the hour ticks on every layout. Ticks start at the first whole hour after now (when the
 * moment is today) or after the day start, and run to two days past the day start. Only ticks
 * whose x lies within the ruler's width are kept.
 */
package timebar

import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.setHeight
import rs.lib.mp.pixi.setWidth
import scene.CachedLayoutObject
import time.TimeUtils
import kotlin.math.floor

/**
 * The hour ruler of a time bar: a tick at each hour the bar shows, taller every third hour, in
 * the ruler's colour.
 */
class Scene(private val host: TimeBar) : CachedLayoutObject() {
    override fun setColor(value: Int) {
        // An unchanged colour returns early and avoids a relayout; invalidate makes doLayout
        // rebuild the ticks in the new colour.
        if (getColor() == value) return
        super.setColor(value)
        invalidate()
    }

    override fun doLayout() {
        removeChildren()
        val density = host.requireStage().getStyle().getDensity()
        val moment = host.moment
        val dayStart = moment.getDayStartMs()
        var time = if (moment.isToday()) TimeUtils.localNow(moment.timeZone) else dayStart
        // Rounds up strictly to the next hour: both 10:00 and 10:20 become 11:00.
        time = (time / HOUR_MS + 1) * HOUR_MS
        val end = dayStart + 2 * TimeUtils.DAY_MS
        while (time <= end) {
            val x = host.timeToX(time)
            if (x >= 0 && x <= width) {
                val tick = SolidRect()
                // Whole pixels, at least one: density 0.75 gives 1 and density 2.5 gives 2.
                tick.setWidth(floor(density).coerceAtLeast(1f))
                // Hours of the day 0, 3, 6 and so on get 6 px ticks, and the others get 3 px.
                tick.setHeight((if (TimeUtils.hoursOf(time).toInt() % 3 == 0) 6f else 3f) * density)
                tick.color = getColor()
                tick.x = floor(host.mirrorX(x))
                addChild(tick)
            }
            time += HOUR_MS
        }
        resize(width, 6f * density, false)
    }

    companion object {
        private const val HOUR_MS = 3600000L
    }
}
