package water

import app.thunder.TimeDelta
import landscape.LandscapePart
import rs.lib.mp.event.EventListener
import kotlin.math.sign

/**
 * A landscape part drawn as water sheets (ponds, lakes): the subclass builds them in onInit, sets
 * each up in [onSheetChanged] and follows the weather in [onTopUpdated]; the waves move with the
 * renderer's frames while the landscape plays, downwind.
 */
abstract class WaterPartBase(path: String?, anchorName: String?) : LandscapePart(path, anchorName) {
    var sheetMode = WaterMode.DEFAULT
    val waterSheets = WaterSheets()
    /** Vertical shift (landscape pixels) of the mirrored reflection. */
    var reflectionOffset = 0f
    /** Whether reflection sheets are added behind the main one. */
    open val hasReflection: Boolean = true

    var sheetWidth = 0f
        private set
    var sheetHeight = 0f
        private set

    val isDisabled: Boolean
        get() = !isVisible()

    private val tickListener = EventListener<Any?> { dt -> tick(dt as Long) }

    fun setSheetSize(width: Float, height: Float) {
        sheetWidth = width
        sheetHeight = height
    }

    /** A reflection sheet made like [main]: slower, finer waves over the mirrored image. */
    fun createReflectionSheet(main: WaterSheet): WaterSheet {
        val sheet = WaterSheet(main.texture)
        sheet.duration = main.duration * 2
        sheet.length = main.length / 2f
        sheet.x = main.x
        sheet.setSpacing(main.spacing)
        sheet.setSegments(main.segments)
        return sheet
    }

    protected abstract fun onSheetChanged(msheet: WaterSheet)

    protected abstract fun onTopUpdated()

    override fun onAttached() {
        if (waterSheets.parent == null) getContainer().addChild(waterSheets)
        waterSheets.all.forEach { onSheetChanged(it) }
        onTopUpdated()
        val ticker = context.engine.ticker.onTick
        if (!ticker.hasListener(tickListener)) ticker.addListener(tickListener)
    }

    override fun onDetachShallow() {
        context.engine.ticker.onTick.removeListener(tickListener)
        super.onDetachShallow()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.weather) onTopUpdated()
    }

    private fun tick(dtMs: Long) {
        if (!context.isPlay() || sheetMode != WaterMode.DEFAULT) return
        val direction = sign(landscape.wind).let { if (it == 0f) 1f else it }
        waterSheets.all.forEach { it.tick(dtMs, direction) }
    }
}
