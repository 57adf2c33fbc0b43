/*
 * Shows a TimeLabel for the given moment as the content of a skinned container. Its width follows
 * the UI scale, the clock format and the device type, and its height is passed as NaN. The width
 * is set when the container joins a stage. When debug flags are on, it also recomputes on each
 * clock tick through the thread controller.
 */
package app.clock2

import kotlin.math.ceil
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.time.Moment
import core.DebugFlags
import device.DeviceProfile
import yo.lib.skin.SkinnedContainer
import yo.lib.timer.ClockTimers

class TimeIndicator(moment: Moment): SkinnedContainer(TimeLabel(moment)) {
    private var alternateMode = false
    private var alternateMark: DisplayContainer? = null
    private val updateListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            threadController.post { updateLayout() }
        }
    }

    private fun updateLayout() {
        val stage = requireStage()
        val uiScale = stage.getUiManager().getScale()
        // Width is 100 units, plus 20 for a long clock format, times 1 on mobile, 1.2 on tablets
        // and 1.5 otherwise. At scale 1 on desktop with a long format this gives 180, which is
        // then rounded up by ceil.
        var w = 100 * uiScale
        if (!ClockTimers.getFormat().isShort()) {
            w += 20 * uiScale
        }
        val mobileFactor = if (DeviceProfile.isMobile()) {
            1f
        } else {
            if (DeviceProfile.isTablet()) 1.2f else 1.5f
        }
        w *= mobileFactor
        setSize(ceil(w), Float.NaN)
    }
    override val title = "TimeIndicator"

    init {
        name = "timeIndicator"
    }


    override fun selectSkin(): DisplayObject? {
        val base = getDefaultSkin()
        return if (alternateMode) alternateMark else base
    }

    val timeLabel: TimeLabel
        get() = getContent() as TimeLabel

    fun setAlternateMark(mark: DisplayContainer?) {
        // Passing the current mark again returns early, so the skin is not invalidated without a
        // change.
        if (alternateMark == mark) {
            return
        }
        alternateMark = mark
        invalidateSkin()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (DebugFlags.enabled) {
            ClockTimers.getTicker().addListener(updateListener)
        }
        updateLayout()
    }

    override fun doStageRemoved() {
        if (DebugFlags.enabled) {
            ClockTimers.getTicker().removeListener(updateListener)
        }
        super.doStageRemoved()
    }

    companion object
}
