package app.tablet

import main.MainModel
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.skin.SkinnedContainer

/**
 * The location button of the tablet screen: a skinned box (styled as "LocationButton") at least
 * [setMinWidth] wide that shows its pressed skin while held; the style keys [alphaKey] and
 * [colorKey] tint what it shows. [onChange] tells that its size changed.
 */
class LocationButtonView(val model: MainModel) : SkinnedContainer(null) {
    var alphaKey: String? = null
    var colorKey: String? = null
    val onChange = Signal<Any?>()

    private var minWidth = 0f
    private var lastWidth = Float.NaN

    private val motionListener = EventListener<RsMotionEvent> { e ->
        when {
            e.isDown() -> { setPressed(true); e.consumed = true }
            e.isMove() -> setPressed(isHit())
            e.isUp() -> { setPressed(false); e.consumed = true }
        }
    }

    override val title: String
        get() = "LocationButton"

    fun setMinWidth(value: Float) {
        minWidth = value
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onMotion.add(motionListener)
    }

    override fun doStageRemoved() {
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        resize(maxOf(minWidth, width), height, false)
        super.doLayout()
        if (lastWidth != width) {
            lastWidth = width
            onChange.dispatch(null)
        }
    }
}
