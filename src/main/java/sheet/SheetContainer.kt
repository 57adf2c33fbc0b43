package sheet

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2

/**
 * Holds the sheets of a [SheetPart] over the area given by the user transform (landscape
 * pixels): the main sheet first, others in front of or behind it, and the reflection they
 * distort.
 */
class SheetContainer : DisplayContainer() {
    private val sheets = ArrayList<Sheet>()

    var userTransform: Rect2? = null
        private set
    var reflection: DisplayObject? = null

    init {
        name = "sheets"
    }

    fun setUserTransform(rect: Rect2) {
        userTransform = rect
        setX(rect.x)
        setY(rect.y)
    }

    fun addSheet(sheet: Sheet) {
        sheets.add(sheet)
        addChild(sheet)
    }

    /** Adds [sheet] behind the others. */
    fun addSheetAt(sheet: Sheet) {
        sheets.add(sheet)
        addChildAt(sheet, 0)
    }

    /** The main sheet (the first added), null while there is none. */
    fun getSheet(): Sheet? = sheets.firstOrNull()

    val mainSheet: Sheet?
        get() = getSheet()

    fun addMainSheet(sheet: Sheet) = addSheet(sheet)

    fun addReflectionSheet(sheet: Sheet) = addSheetAt(sheet)

    fun getSheets(): List<Sheet> = sheets

    @JvmName("assignReflection")
    fun setReflection(ob: DisplayObject) {
        reflection = ob
    }
}
