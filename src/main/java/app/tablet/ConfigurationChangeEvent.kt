package app.tablet

import font.ColorFilter2
import kotlin.math.floor
import main.MainModel
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.RsMotionEvent
import scene.CachedLayoutObject
import text.FilterFactory

/**
 * The line of the phone screen that tells of a change of the view's set-up: a label, [spacing]
 * from the start edge; a tap (onTap) lets the user change it. The screen keeps its resting y
 * ([setBaseY]).
 */
class ConfigurationChangeEvent(private val model: MainModel) : CachedLayoutObject() {
    val onTap = Signal<Any?>()
    private var spacing = 0f
    private var baseY = 0f
    private var label: ColorFilter2? = null

    private val motionListener = EventListener<RsMotionEvent> { e ->
        if (e.isUp() && isHit()) {
            e.consumed = true
            onTap.dispatch(null)
        }
    }

    fun setSpacing(value: Float) {
        spacing = value
        invalidate()
    }

    fun setBaseY(value: Float) {
        baseY = value
    }

    fun getBaseY(): Float = baseY

    override fun getLabel(): ColorFilter2 = label ?: FilterFactory.create(requireStage().uiManager.skinBuilder.defaultStyle).also {
        label = it
        addChild(it)
    }

    override fun getStyleType(): String = "ConfigurationChangeEvent"

    fun update() {
        invalidate()
        validate()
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
        val l = label ?: return
        resize(spacing + l.width, l.height, false)
        l.setX(spacing)
        l.setY(floor((getHeight() - l.height) / 2f))
    }
}
