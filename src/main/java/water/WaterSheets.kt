package water

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * The sheets of a [WaterPartBase] over its area (the hit rect, landscape pixels, where they are placed): the main sheet,
 * the reflection sheets behind it, and the reflection they ripple.
 */
class WaterSheets : DisplayContainer() {
    var reflection: DisplayObject? = null
    var mainSheet: WaterSheet? = null
        private set
    private val sheets = ArrayList<WaterSheet>()

    val all: List<WaterSheet>
        get() = sheets

    fun addMainSheet(sheet: WaterSheet) {
        mainSheet = sheet
        sheets.add(sheet)
        addChild(sheet)
    }

    /** Adds [sheet] behind the others. */
    fun addReflectionSheet(sheet: WaterSheet) {
        sheets.add(sheet)
        addChildAt(sheet, 0)
    }
}
