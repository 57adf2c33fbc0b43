/*
 * Horizontal slider made of a filled segment up to the value, a faded segment after it, a circular
 * thumb and an optional text label under the track. The children are created once, on the first
 * stage add, and the motion listener is attached and detached with the stage. A press maps the
 * touch x across the width to a value. A drag adds the horizontal offset from the press point to
 * the value taken at the press. Each accepted value is clamped, laid out, labelled and announced
 * through onValueChange, and a release after a press fires onRelease.
 */
package app.clock2

import scene.CachedLayoutObject
import core.Logger
import rs.lib.mp.event.Listener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SolidRect
import font.ColorFilter2
import font.getHeight
import rs.lib.mp.pixi.getHeight
import text.FilterFactory
import font.ShadowFilter

/**
* Simple slider widget.
*/
abstract class RsSlider : CachedLayoutObject() {
    private lateinit var valueLine: SolidRect
    private lateinit var outsideLine: SolidRect
    private lateinit var thumb: CircleShape
    private var textFormat: ShadowFilter? = null
    private var formatter: ValueFormatter? = null
    private var label: ColorFilter2? = null
    private var minValue = 0f
    private var maxValue = 1f
    private var value = 0f
    private var prefix: String? = null

    private val point = Point2()
    private var pressPoint: Point2? = null
    private var pressValue = 0f
    // 2 while the slider is pressed, 1 otherwise
    private var dragState = 1


    @JvmField
    var onValueChange = Signal<Any?>()
    @JvmField
    var onRelease = Signal<Any?>()

    private val motionListener: Listener<Any> = object : Listener<Any> {
        override fun onEvent(event: Any) {
            onMotionEvent(event as RsMotionEvent)
        }
    }

    /**
     * The default size is 200x20 and the widget is interactive, so it receives motion events.
     */
    init {
        setSize(200f, 20f)
        setInteractive(true)
        setColor(0xEEEEEE)
    }

    fun setTextFormat(format: ShadowFilter?) {
        textFormat = format
    }

    fun setPrefix(prefix: String?) {
        this.prefix = prefix
        updateLabelText()
    }

    fun setMaxValue(value: Float) {
        maxValue = value
    }

    fun setMinValue(value: Float) {
        minValue = value
    }

    /**
     * Worked example: min 0, max 10, value 2.5 and width 200 give a fraction of 0.25. The thumb
     * sits at x 50, the value line spans 0 to 50 and the faded line spans 50 to 200. This needs
     * the children, so it runs only once the slider is on stage.
     */
    private fun updateLayout() {
        val d = requireStage().cleaner.density
        var padding = 8 * d
        var fraction = (value - minValue) / (maxValue - minValue)
        thumb.setX(fraction * getWidth())
        thumb.setY(padding + valueLine.height / 2)
        valueLine.setX(0f)
        valueLine.setY(padding)
        val y = getWidth() * fraction
        valueLine.width = getWidth() * fraction
        outsideLine.setX(y)
        outsideLine.width = getWidth() - y
        outsideLine.setY(padding)
    }

    fun getValue(): Float {
        return value
    }

    /**
     * Values below minValue or above maxValue are clamped.
     */
    fun setValue(value: Float) {
        if (this.value == value) return
        if (value.isNaN()) {
            Logger.warning("RsSlider.setValue(), value is Float.NaN")
            return
        }
        this.value = value
        if (value < minValue) {
            this.value = minValue
        }
        if (value > maxValue) {
            this.value = maxValue
        }
        // When the slider is off stage, the value is only stored, with no layout, label or
        // onValueChange. `doStageAdded` later lays out and labels the slider from the stored
        // value.
        if (getStage() == null) return
        updateLayout()
        updateLabelText()
        onValueChange.dispatch(null)
    }

    fun setFormatter(formatter: ValueFormatter?) {
        this.formatter = formatter
        updateLabelText()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val d = requireStage().cleaner.density
        // The guard keeps later stage adds from creating duplicate children; the lines and thumb
        // survive removal from the stage.
        if (!::thumb.isInitialized) {
            valueLine = SolidRect()
            valueLine.setSize(4f, 2 * d)
            addChild(valueLine)
            outsideLine = SolidRect()
            outsideLine.setSize(4f, 2 * d)
            outsideLine.setAlpha(0.4f)
            addChild(outsideLine)
            thumb = CircleShape()
            // The thumb alpha must be set after the thumb exists; setEnabled calls updateThumbAlpha
            // too, which skips the thumb until it exists.
            updateThumbAlpha()
            thumb.radius = 6 * d
            addChild(thumb)
        }
        updateLabelText()
        updateLayout()
        // The listener is added on every stage add and removed in `doStageRemoved`, which keeps
        // adds and removes paired.
        getOnMotion().addListener(motionListener)
    }

    override fun doStageRemoved() {
        getOnMotion().removeListener(motionListener)
        super.doStageRemoved()
    }

    override fun isEnabled(): Boolean {
        return super.isEnabled()
    }

    private fun onMotionEvent(e: RsMotionEvent) {
        // A disabled slider ignores all motion. Presses and releases are marked consumed, drags
        // are not.
        if (!isEnabled()) return
        if (e.isPress()) {
            e.consumed = true
            onPress(e)
        } else if (e.isDrag()) {
            onDrag(e)
        } else if (e.isRelease()) {
            e.consumed = true
            onRelease(e)
        }
    }

    /**
     * Worked example: width 200, min 0, max 10 and a local press at x 50 give a fraction of 0.25
     * and a pressValue of 2.5. A press outside the track yields an out-of-range value, which
     * `setValue` clamps, while pressValue itself stays unclamped.
     */
    private fun onPress(e: RsMotionEvent) {
        dragState = 2
        pressPoint = Point2(e.getStageX(), e.getStageY())
        globalToLocal(pressPoint!!, pressPoint!!)
        val p = pressPoint!!

        val trackLeft = 0f
        val trackRight = getWidth()
        val fraction = ((p.x - trackLeft) / trackRight)

        pressValue = minValue + (fraction.toFloat() * (maxValue - minValue))
        setValue(pressValue)
    }

    private fun onRelease(e: RsMotionEvent) {
        // A release with no press before it is ignored, so onRelease fires at most once per press.
        if (dragState != 2) return
        dragState = 1
        onRelease.dispatch(null)
    }

    private fun onDrag(e: RsMotionEvent) {
        dragTo(e)
    }

    /**
     * Movement is relative to the press point, so the thumb follows the finger. Worked example: a
     * press at x 50 (value 2.5), then a drag to x 90 on a 200-wide track with range 0 to 10, gives
     * a delta of 40, a fraction of 0.2 and a value of 4.5. `pressPoint` must already be set by a
     * press, otherwise `checkNotNull` throws.
     */
    private fun dragTo(e: RsMotionEvent) {
        this.point.x = e.getStageX()
        this.point.y = e.getStageY()
        globalToLocal(this.point, this.point)

        val trackRight = getWidth()
        val deltaX = this.point.x - checkNotNull(pressPoint).x
        val fraction = deltaX / trackRight

        val calculatedValue = pressValue + (fraction.toFloat() * (maxValue - minValue))

        setValue(calculatedValue)
    }

    /**
     * No label appears until a text format is set. The label is created once and reused, and
     * `invalidateLayout` lets `doLayout` place it.
     */
    private fun showLabel(text: String?) {
        val textFormat = this.textFormat
        if (textFormat == null) return
        var label = label
        if (label == null) {
            label = FilterFactory.Factory.createLabel(textFormat)
            addChild(label)
            this.label = label
        }
        label.setText(text ?: "")
        invalidateLayout()
    }

    /**
     * The text is the prefix followed by the formatted value, with either part empty when it is
     * missing.
     */
    private fun updateLabelText() {
        val valueText = this.formatter?.format(this.value)
        val text = (this.prefix ?: "") + (valueText ?: "")
        if (getStage() == null) return
        showLabel(text)
    }

    private fun updateThumbAlpha() {
        if (!::thumb.isInitialized) return
        thumb.setAlpha(if (this.isEnabled()) 1.0f else 0.5f)
    }

    /**
     * The label goes 2 density units below the track. The height is the track bottom plus the
     * label height, or 16 density units without a label. Worked example: at density 2 the padding
     * is 16 and the line height is 4, so the bottom is 20 and the height with no label is 52.
     */
    override fun doLayout() {
        val dm = requireStage().cleaner.density
        updateLayout()
        label?.let {
            it.setX(0f)
            it.setY(valueLine.getY() + valueLine.getHeight() + 2 * dm)
        }
        setHeight(valueLine.getY() + valueLine.getHeight() + (label?.getHeight() ?: 16 * dm))
    }

    /**
     * The thumb is drawn at alpha 1 when enabled and 0.5 when disabled.
     */
    override fun setEnabled(value: Boolean) {
        if (super.isEnabled() == value) return
        super.setEnabled(value)
        updateThumbAlpha()
        invalidateLayout()
    }

    companion object {}

    abstract class ValueFormatter {
        abstract fun format(value: Float): String
    }
}
