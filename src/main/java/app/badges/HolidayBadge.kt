/*
 * Shows a holiday icon, with an optional day count, during a short window around a year-end
 * reference date in the current location's time zone. The badge recomputes its state when it is
 * built, on full moment-model changes and on day changes. It reports visibility flips through
 * onVisibilityChange so the container can react. The listeners added in init are removed in
 * doDispose.
 */
package app.badges

import services.AppServices
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import main.MainModel
import font.*
import text.FilterFactory
import time.CalendarFactory
import time.TimeUtils
import ui.TextFormat
import yo.lib.mp.model.location.moment.MomentModelDelta
import java.util.Calendar

class HolidayBadge(private val view: MainModel) : Badge() {
    private var visible = false
    private val modelListener: EventListener<Any>
    private val dayListener: EventListener<Any>
    private val holyIcon: Bitmap2
    private val dayLabel: ColorFilter2
    private val labelHeight: Float
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("isBadgeVisible")
    override val isVisible: Boolean
        get() = visible

    init {
        modelListener = EventListener { e: Any ->
            val delta = (e as DeltaEvent).delta as MomentModelDelta
            // Partial moment deltas are ignored; only a delta flagged all triggers a recompute.
            if (delta.all) {
                updateVisibility()
            }
        }
        dayListener = EventListener { e: Any -> updateVisibility() }
        val atlas = AppServices.getInstance().getUiAtlas()
        holyIcon = Bitmap2(atlas.findSubTexture("holy"))
        addChild(holyIcon)
        val skin = view.getHudView().requireStage().getUiManager().getDefaultSkin()
        var label = FilterFactory.Factory.create(skin.getTextStyle())
        label.setText("?")
        label.alignment = 0
        val labelFormat = TextFormat(0x888888, 0.8f)
        labelFormat.offsetY = 2f
        labelFormat.offsetX = 2f
        label.setFormat(labelFormat)
        addChild(label)
        dayLabel = label
        labelHeight = dayLabel.getHeight() * 0.89f
        // Scales the icon so that its height becomes labelHeight / 0.8. A label 20 high gives
        // labelHeight 17.8 and an icon about 22.25 high.
        val scale = labelHeight / (holyIcon.height * 0.8f)
        holyIcon.setScaleX(scale)
        holyIcon.setScaleY(scale)
        val momentModel = view.getModel().getMomentModel()
        momentModel.onChange.add(modelListener)
        momentModel.day.onChange.add(dayListener)
        updateVisibility()
    }

    private fun updateVisibility() {
        var value: Long
        val momentModel = view.getModel().getMomentModel()
        val timeZone = momentModel.moment.getTimeZone()
        var toDate = TimeUtils.getLocalTime(timeZone)
        val calendar = CalendarFactory.create()
        calendar.clear()
        calendar.setTime(TimeUtils.getLocalTime(timeZone))
        val currentMonth = calendar.get(Calendar.MONTH)
        // The reference date keeps the current year and time of day; non-CIS locations use 24
        // December.
        calendar.set(Calendar.MONTH, Calendar.DECEMBER)
        calendar.set(Calendar.DATE, 24)
        val info = momentModel.location.requireInfo()
        if (info.isCis()) {
            // For CIS locations the reference is 31 December, moved back to the previous year
            // while it is January, so early-January dates fall just after it.
            if (currentMonth == Calendar.JANUARY) {
                calendar.add(Calendar.YEAR, -1)
            }
            calendar.set(Calendar.MONTH, Calendar.DECEMBER)
            calendar.set(Calendar.DATE, 31)
        }
        var fromDate = calendar.getTime()
        value = TimeUtils.getDaysBetween(fromDate, toDate)
        val wasVisible = visible
        // The icon shows for values -1 through 7, but the label only for 1 through 7. A value of 0
        // shows the icon alone, 3 shows the icon with label "3", and 8 hides both.
        visible = -1 <= value && value <= 7
        if (visible != wasVisible) onVisibilityChange.dispatch(BadgeEvent(this))
        holyIcon.setVisible(visible)
        val showDays = 1 <= value && value < 8
        dayLabel.setVisible(showDays)
        if (showDays) {
            dayLabel.setText("" + value)
        }
        invalidate()
    }

    override fun doDispose() {
        val momentModel = view.getModel().getMomentModel()
        momentModel.day.onChange.remove(dayListener)
        momentModel.onChange.remove(modelListener)
        super.doDispose()
    }

    override fun layoutContent() {
        holyIcon.setX(0f)
        holyIcon.setY(0f)
        // Centers the label at 45% of the icon width and raises it by a fifth of the icon height,
        // so it can stick out above the badge, whose size is the icon's alone.
        dayLabel.setX(holyIcon.width * 0.45f - dayLabel.getWidth() / 2)
        dayLabel.setY(-holyIcon.height * 0.2f)
        setSize(holyIcon.width, holyIcon.height)
    }
}
