package app.inspector

import folder.InspectorFolderView
import font.ColorFilter2
import font.ShadowFilter
import layout.LayoutBase
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RsMotionEvent
import scene.CachedLayoutObject
import scene.StyledSkinBuilder
import text.FilterFactory
import units.UnitSystemManager
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.max

/**
 * The phone's weather inspector: weather items (see WeatherItem) in two columns of equal width
 * across the view less the side padding. The first row always shows; the other rows are in the
 * folder, shown while it is expanded (a tap on the view opens and closes it). Items take the
 * inspector's fonts, text colour (getColor) and alpha (getAlpha), and are filled again when the
 * moment model or the units change.
 */
class PhoneInspectorView(val momentModel: MomentModel) : CachedLayoutObject() {
    var shadowFilter: ShadowFilter? = null
    var secondaryShadow: ShadowFilter? = null
    var textFilter: ShadowFilter? = null
    var titleFilter: ShadowFilter? = null

    var textColor = 0xffffff
        set(value) {
            if (field == value) return
            field = value
            updateColors()
        }

    var textAlpha = 1f
        set(value) {
            if (field == value) return
            field = value
            updateColors()
        }

    var backgroundSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { removeChild(it) }
            field = value
            if (value != null) addChildAt(value, 0)
            invalidate()
        }

    private var sidePadding = 0
    private val folder = InspectorFolderView()
    private val mainItems: List<WeatherItem> = listOf(TemperatureItem(), WindItem())
    private val folderItems: List<WeatherItem> = listOf(
        PressureItem(), WaterItem(), UvIndexItem(), VisibilityItem(), SunriseItem(), SunsetItem(),
        UpdateTimeItem(), WeatherLinkItem(),
    )

    private val changeListener = EventListener<Any?> {
        updateData()
    }

    private val tapListener = EventListener<RsMotionEvent> { e ->
        if (e.isTap() && !e.consumed && isInteractive() && isExpandable && folder.isExpandable()) {
            e.consumed = true
            folder.setExpanded(!folder.isExpanded())
        }
    }

    init {
        addChild(folder)
    }

    /** Shown only (the wallpaper's background): takes no input. */
    @JvmField var passive = false

    /** False: the folder is never opened. */
    var isExpandable = true

    fun getFolder(): InspectorFolderView = folder

    fun isExpanded(): Boolean = folder.isExpanded()

    /** Back closes the expanded folder first; true when it did. */
    fun handleBack(): Boolean {
        if (!folder.isExpanded()) return false
        folder.setExpanded(false)
        return true
    }

    /** Folds the inspector to its first row. */
    fun reduce() {
        folder.setExpanded(false)
    }

    fun setSidePadding(value: Int) {
        if (sidePadding == value) return
        sidePadding = value
        invalidate()
    }

    /** The colour of the items' texts. */
    override fun getColor(): Int = textColor

    override fun setColor(value: Int) {
        textColor = value
    }

    /** The alpha of the items' texts (the view itself is faded by setAlpha as any other). */
    override fun getAlpha(): Float = textAlpha

    fun getTextFontStyle(): ShadowFilter = textFilter ?: defaultStyle()

    fun getPrimaryFontStyle(): ShadowFilter = textFilter ?: defaultStyle()

    fun getSecondaryFontStyle(): ShadowFilter = secondaryShadow ?: defaultStyle()

    fun getButtonFontStyle(): ShadowFilter = shadowFilter ?: defaultStyle()

    /** A new text field in the text font, named [name]. */
    fun getTextField(name: String): ColorFilter2 = FilterFactory.create(getTextFontStyle()).also { it.name = name }

    private fun defaultStyle(): ShadowFilter = stage?.getUiManager()?.skinBuilder?.defaultStyle ?: StyledSkinBuilder().defaultStyle

    override fun getStyleType(): String = "PhoneInspector"

    override fun doInit() {
        for (item in mainItems) item.attach(this, this)
        for (item in folderItems) item.attach(this, folder)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(changeListener)
        UnitSystemManager.changeEvent.addListener(changeListener)
        onMotion.addListener(tapListener)
        updateData()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(changeListener)
        UnitSystemManager.changeEvent.removeListener(changeListener)
        onMotion.removeListener(tapListener)
        super.doStageRemoved()
    }

    private fun updateData() {
        for (item in mainItems + folderItems) if (item.isAttached) item.updateData()
        invalidate()
    }

    private fun updateColors() {
        for (item in mainItems + folderItems) if (item.isAttached) item.updateColors()
    }

    override fun doLayout() {
        val scale = stage?.getUiManager()?.getScale() ?: 1f
        val pad = 4 * scale
        val gap = 4 * scale
        val cellWidth = ((getWidth() - 2 * sidePadding - gap) / 2f).coerceAtLeast(0f)
        var y = placeRows(mainItems, pad, cellWidth, gap)
        val folderHeight = placeRows(folderItems, 0f, cellWidth, gap)
        folder.setX(0f)
        folder.setY(y)
        folder.setSize(getWidth(), folderHeight)
        folder.validate()
        if (folder.isExpanded()) y += folderHeight + gap
        resize(getWidth(), y - gap + pad, false)
        backgroundSkin?.let { DisplayUtil.setSize(it, getWidth(), getHeight()) }
    }

    /** Places the items' views two a row from [top]; the bottom of the last row plus the gap. */
    private fun placeRows(items: List<WeatherItem>, top: Float, cellWidth: Float, gap: Float): Float {
        var y = top
        val views = items.filter { it.isAttached }.map { it.getView() }.filter { it.isVisible() }
        for (row in views.chunked(2)) {
            var rowHeight = 0f
            for (i in row.indices) {
                val view = row[i]
                if (view is CachedLayoutObject) view.setWidth(cellWidth)
                val column = if (isRtl) 1 - i else i
                view.setX(sidePadding + column * (cellWidth + gap))
                view.setY(y)
                rowHeight = max(rowHeight, LayoutBase.heightOf(view))
            }
            y += rowHeight + gap
        }
        return y
    }
}
