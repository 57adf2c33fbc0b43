/*
 * Draws a digital clock from a Moment as separate text children for hours, colon, minutes, an
 * am/pm marker and an optional date line, laid out around the colon. A one-second countdown timer
 * drives a tick that rewrites the text and sets the colon from the current second: still on even
 * seconds, hidden on odd ones, and spun by a 16 ms frame timer on second 59. Moment, style sheet,
 * time format and time zone events also refresh the text. The text children exist only after the
 * first stage attach, so the restyling setters wait for a stage.
 */
package app.clock2

import core.Clock
import core.DebugFlags
import java.lang.Runnable
import config.AppConfig
import i18n.DateNames
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import scene.CachedLayoutObject
import font.ColorFilter2
import font.getHeight
import font.getWidth
import text.FilterFactory
import timer.CountdownTimer
import util.NetworkConfig
import text.StringUtil
import time.TimeUtils
import kotlin.math.ceil
import kotlin.math.floor

class ClockLabel(private val moment: Moment) : CachedLayoutObject() {
    private var alignment = 0
    private var initialized = false
    private var showDate = false
    private var highlighted = false
    private lateinit var leftText : ColorFilter2
    private lateinit var columnText : ColorFilter2
    private lateinit var rightText : ColorFilter2
    private lateinit var ampmText : ColorFilter2
    private lateinit var dateText : ColorFilter2
    /**
     * Clock time at which the current colon spin began; the rotation listener measures elapsed
     * time from it.
     */
    private var lastTickTime: Long = 0

    private var labelName = "TimeLabel"

    private var showAmPm = true

    /**
     * Restarted by updateTimer after every tick, so ticks repeat about once a second until the
     * clock is frozen or detached.
     */
    private val secondTimer = CountdownTimer(1000)
    private var frameTimer = CountdownTimer(16)

    private val secondTickListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            updateText();
            updateTimer();
        }
    }

    /**
     * One full turn per elapsed second: after 250 ms the angle is 0.25 × 2π, about 1.57 radians.
     */
    private val rotationListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            val elapsed = Clock.currentTimeMillis() - lastTickTime
            columnText.setRotation((elapsed / 1000f * 2 * Math.PI).toFloat())
        }
    }

    /**
     * Locale and zone changes defer updateText through the thread controller instead of running it
     * inside the event.
     */
    private val localeListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            threadController.invokeLater { updateText() }
        }
    }

    private val zoneListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            threadController.post(
                Runnable { updateText() })
        }
    }

    private val momentListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            updateText();
            updateTimer();
        }
    }

    private val styleListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            applyStyle();
        }
    }

    private var tickEnabled: Boolean = true

    /**
     * Visibility and rotation are reset and the frame timer stopped first, so no spin or hidden
     * state carries over from the previous second. Second 58 leaves the colon shown, 57 hides it,
     * and 59 keeps it shown and starts the spin.
     */
    private fun updateColumn(value: Int, frozen: Boolean) {
        val updateColumn = value % 2 == 0 || frozen
        columnText.setVisible(true)
        columnText.setRotation(0f)
        frameTimer.stop()
        if (updateColumn) {
            return
        }

        if(value == 59) {
            lastTickTime = Clock.currentTimeMillis()
            frameTimer.start()
        } else {
            columnText.setVisible(false)
        }
    }

    private fun applyFontStyle() {
        val stageStyle = requireStage().getStyleSheet()
        val style = stageStyle.getFontStyles()

        var fontStyle = style.getTimeFontStyle()
        var localeFontStyle = style.getSmallFontStyle()

        // The highlighted style needs the date to be shown too; am/pm then shares it instead of
        // the small style. The date text keeps the style it was created with.
        if(showDate && highlighted) {
            fontStyle = style.getHighlightedFontStyle()
            localeFontStyle = fontStyle
        }

        leftText.setFontStyle(fontStyle)
        columnText.setFontStyle(fontStyle)
        rightText.setFontStyle(fontStyle)
        ampmText.setFontStyle(localeFontStyle)
    }

    private fun applyStyle() {
        val style = requireStage().getStyleSheet()

        // A color of -1 or a NaN alpha leaves current values untouched. The date is restyled only
        // while visible, so updateText sets its visibility before calling here.
        val color: Int = style.getInt("color")
        if (color != -1) {
            leftText.setMultColor(color)
            columnText.setMultColor(color)
            rightText.setMultColor(color)
            ampmText.setMultColor(color)
            dateText.takeIf { it.isVisible() }?.setMultColor(color)
        }

        var alpha: Float = style.getFloat("alpha")
        if (!alpha.isNaN()) {
            // have less alpha while disabled
            if (!isWorldEnabled) alpha *= 0.5f
            leftText.setAlpha(alpha)
            columnText.setAlpha(alpha)
            rightText.setAlpha(alpha)
            ampmText.setAlpha(alpha)
            dateText.takeIf { it.isVisible() }?.setAlpha(alpha)
        }
    }

    private fun updateTimer() {
        secondTimer.stop()
        // When frozen the second timer stays stopped and the colon stays still.
        val frozen = !moment.isLive() ||
                    DebugFlags.freezeTime ||
                    !tickEnabled;

        // Second within the minute: 125 400 ms leaves 5 400 ms, second 5.
        val second = floor((moment.getTimeMs() % 60000 / 1000).toDouble()).toInt()
        updateColumn(second, frozen)
        if(frozen) return // nothing to do. timer is already stopped

        secondTimer.start()
    }

    fun setTickEnabled(value: Boolean) {
        if(tickEnabled == value) return
        tickEnabled = value
        updateTimer()
    }

    fun setShowDate(value: Boolean) {
        if(showDate == value) return
        showDate = value

        // Without a stage the children may not exist yet; doStageAdded applies the stored flag
        // when it builds or restyles them.
        if(stage == null) return
        applyFontStyle()
        updateText()
    }

    fun setHighlighted(value: Boolean) {
        if(highlighted == value) return
        highlighted = value

        if(stage == null) return
        applyFontStyle()
        updateText()
    }

    fun updateText() {
        val locale = NetworkConfig.getTimeFormat()
        val timeMs = moment.getLocalTimeMs()

        leftText.setText(locale.formatHours(timeMs))

        // 3 723 000 ms is 62 whole minutes, 62 % 60 = 2, shown as "02".
        val minute = floor((timeMs / 60000).toDouble()).toInt() % 60

        var minuteText = StringUtil.formatTwoDigits(minute)
        rightText.setText(minuteText)

        var hasAmPm = showAmPm;
        // Am/pm shows only when enabled and the format yields a non-empty string, which is
        // lowercased.
        if (hasAmPm) {
            var amPm = locale.formatAmPm(timeMs)
            hasAmPm = "" != amPm
            if (hasAmPm) {
                ampmText.setText(amPm.lowercase())
            }
        }

        ampmText.setVisible(hasAmPm);

        if(showDate) {
            var localeName: String = AppConfig.getCurrentLocale()
            var locale = AppConfig.normalize(localeName);

            var dateNum = TimeUtils.getDayOfMonth(timeMs);
            var monthNum = TimeUtils.getMonth(timeMs);
            val monthNames = DateNames.getMonthNames()

            var monthName = monthNames.get(monthNum);

            val weekDayNum = TimeUtils.getDayOfWeek(timeMs)
            // The week day number is used as one-based, while the month number indexes its list
            // directly.
            var weekDayName = DateNames.getWeekDayNames().get(weekDayNum - 1)
            val dt = StringUtil.formatDate(weekDayName, monthName, dateNum.toString(),
                    locale)

            dateText.setText(dt)
        }
        dateText.setVisible(showDate)

        applyStyle()

        invalidate()
        invalidateCache()
    }

    override fun doInit() {}

    /**
     * Each attach adds the listeners that doStageRemoved removes, so the two must stay paired.
     * Children are built once; later attaches only reapply the font style. Timer and text are
     * refreshed last, once the children exist.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stageStyle = requireStage().getStyleSheet()
        stageStyle.getOnChange().add(styleListener)

        frameTimer.onTick.add(rotationListener)

        secondTimer.onTick.add(secondTickListener)
        moment.onChange.add(momentListener)
        NetworkConfig.getOnChange().add(localeListener)
        if (DebugFlags.trackTimeZone) TimeUtils.onTimeZoneChange.add(zoneListener)
        if(!initialized) {
            initialized = true
            val style = stageStyle.getFontStyles()

            var fontStyle = style.getTimeFontStyle()
            var localeFontStyle = style.getSmallFontStyle()

            // On the first build, as in applyFontStyle, the highlighted style needs both showDate
            // and highlighted.
            if(showDate && highlighted) {
                fontStyle = style.getHighlightedFontStyle()
                localeFontStyle = fontStyle
            }

            val filterFactory = FilterFactory
            leftText = filterFactory.create(fontStyle)
            addChild(leftText)

            columnText = filterFactory.create(fontStyle)
            addChild(columnText)
            columnText.setText(":")

            rightText = filterFactory.create(fontStyle)
            addChild(rightText)

            ampmText = filterFactory.create(localeFontStyle)
            addChild(ampmText)

            dateText = filterFactory.create(style.getDateFontStyle())
            addChild(dateText)
        } else {
            applyFontStyle()
        }

        updateTimer()
        updateText()
    }

    override fun doStageRemoved() {
        requireStage().getStyleSheet().getOnChange().remove(styleListener)
        secondTimer.stop()
        frameTimer.onTick.remove(rotationListener)
        secondTimer.onTick.remove(secondTickListener)
        moment.onChange.remove(momentListener)
        NetworkConfig.getOnChange().remove(localeListener)
        if (DebugFlags.trackTimeZone) TimeUtils.onTimeZoneChange.remove(zoneListener)
        super.doStageRemoved()
    }

    override fun getLabelName(): String {
        return labelName
    }


    /**
     * Centres the hour, colon and minute row in the explicit height, or in the content height when
     * none is set, with the date below. Spacing scales with dotSize, a 51st of the colon height: a
     * 102-pixel colon gives dotSize 2, a 12-pixel gap before am/pm and 10 pixels added to the
     * colon width between hours and minutes.
     */
    override fun doLayout() {
        if (stage == null) return

        var h = leftText.getHeight().toInt()

        if(showDate) {
            h += dateText.getHeight().toInt()
        }

        val layoutHeight = if (!explicitHeight.isNaN()) explicitHeight.toInt() else h

        val w: Float =
                when {
                    ampmText.isVisible() && alignment == LEFT -> ampmText.getWidth()
                    else -> 0f
                }

        val dotSize = columnText.getHeight()/51

        val colonWidth = 6*dotSize
        var minWidth = columnText.getWidth() + 5*dotSize
        val padding:Float = 0f*dotSize

        columnText.setPivotX(floor((columnText.getWidth()/2).toDouble()).toFloat())
        // The colon spins about a point 4 dots below its centre.
        columnText.setPivotY(floor((columnText.getHeight()/2 + dotSize*4).toDouble()).toFloat())

        // With LEFT alignment the am/pm width and gap are excluded: width 300, am/pm 40 and gap 12
        // give 124.
        val dot: Float = when {
            alignment == LEFT -> actualWidth - w - colonWidth
            else -> actualWidth
        }/2f

        val middleY = layoutHeight/2f
        columnText.setX(floor((dot).toDouble()).toFloat())
        columnText.setY(floor((middleY - h/2 + leftText.getHeight()/2).toDouble()).toFloat())

        // Hours end and minutes begin half of minWidth either side of the centre x.
        leftText.setX(floor((dot - leftText.getWidth() - minWidth/2 - padding).toDouble()).toFloat())
        leftText.setY(floor((middleY - h/2 + leftText.getHeight()/2).toDouble()).toFloat())
        leftText.setPivotY(floor((columnText.getHeight()/2).toDouble()).toFloat())

        rightText.setX(floor((dot + minWidth/2 + padding).toDouble()).toFloat())
        rightText.setY(floor((middleY - h/2 + leftText.getHeight()/2).toDouble()).toFloat())
        rightText.setPivotY(floor((columnText.getHeight()/2).toDouble()).toFloat())

        ampmText.setX(floor((rightText.getX() + rightText.getWidth() + colonWidth).toDouble()).toFloat())

        // The am/pm bottom sits 4.5 dots above the minutes' vertical centre, rounded up.
        var ampmPos = (rightText.getY() + rightText.getHeight()/2 - dotSize*4.5f)
        ampmPos -= ampmText.getHeight()
        ampmText.setY(ceil(ampmPos.toDouble()).toFloat())

        if(showDate) {
            dateText.setX(getWidth()/2 - dateText.getWidth()/2)
            dateText.setY((layoutHeight/2 + h/2).toFloat() - dateText.getHeight())
        }

        if (explicitHeight.isNaN()) {
            setSize(actualWidth, h.toFloat(), false);
        }
        applyStyle();
    }

    companion object {
        const val LEFT = 0
    }
}
