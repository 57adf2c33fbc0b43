package sheet

import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import landscape.LandscapePart
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.sign

/**
 * A landscape part drawn as animated sheets (water): the subclass builds them in [initSheets],
 * sets each up in [applySheet] and follows the weather in [updateSheet]; the sheets' waves move
 * with the renderer's frames while the landscape plays, downwind.
 */
abstract class SheetPart(path: String?, anchorName: String?) : LandscapePart(path, anchorName) {
    private val sheetContainer = SheetContainer()
    var sheetMode = SheetLayer.WATER
    private var inited = false

    /** Sheet area (landscape pixels) the waves are laid over. */
    var sheetBoundsWidth = 0f
        private set
    var sheetBoundsHeight = 0f
        private set

    /** Whether a second sheet (the far, finer ripples) is added behind the main one. */
    open val hasSecondSheet: Boolean = true

    /** The part's display object, once attached. */
    val view: DisplayObject?
        get() = sprite

    private val tickListener = EventListener<Any?> { dt -> tick(dt as Long) }

    fun setLayer(value: SheetLayer) {
        sheetMode = value
    }

    fun getLayer(): SheetLayer = sheetMode

    fun isInvisible(): Boolean = !isVisible()

    fun getSheetContainer(): SheetContainer = sheetContainer

    fun setSheetBounds(width: Float, height: Float) {
        sheetBoundsWidth = width
        sheetBoundsHeight = height
    }

    // The same members under the names the pond part gives them.
    val waterSheets: SheetContainer
        get() = sheetContainer
    /** Shift (landscape pixels) of the mirrored reflection. */
    var reflectionOffset = 0f
    open val hasReflection: Boolean
        get() = hasSecondSheet
    val isDisabled: Boolean
        get() = isInvisible()

    fun setSheetSize(width: Float, height: Float) = setSheetBounds(width, height)

    fun createReflectionSheet(main: Sheet): Sheet = addSecondSheet(main)

    /** A copy of [sheet]'s set-up with half its waves, for the far water. */
    fun addSecondSheet(sheet: Sheet): Sheet {
        val second = Sheet(sheet.texture)
        second.duration = sheet.duration * 2
        second.setSize(sheet.cellSize)
        second.setSpeed(sheet.speed / 2f)
        second.setWaveLength(sheet.waveLength / 2f)
        second.setSpread(sheet.spread)
        second.x = sheet.x
        return second
    }

    /** Builds the sheets (or the subclass does so in onInit). */
    protected open fun initSheets() {}

    protected open fun applySheet(msheet: Sheet) = onSheetChanged(msheet)

    protected open fun updateSheet() = onTopUpdated()

    protected open fun onSheetChanged(msheet: Sheet) {}

    protected open fun onTopUpdated() {}

    override fun onAttached() {
        if (!inited) {
            inited = true
            initSheets()
        }
        if (sheetContainer.parent == null) getContainer().addChild(sheetContainer)
        sheetContainer.getSheets().forEach { applySheet(it) }
        updateSheet()
        val ticker = context.engine.ticker.onTick
        if (!ticker.hasListener(tickListener)) ticker.addListener(tickListener)
    }

    override fun onDetachShallow() {
        context.engine.ticker.onTick.removeListener(tickListener)
        super.onDetachShallow()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.weather) updateSheet()
    }

    private fun tick(dtMs: Long) {
        if (!context.isPlay()) return
        val direction = sign(getLandscapeContext().getWind()).let { if (it == 0f) 1f else it }
        sheetContainer.getSheets().forEach { it.tick(dtMs, direction) }
    }
}
