package app.forecast.ui

import app.inspector.PhoneInspectorView
import font.ShadowFilter
import layout.LayoutBase
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import scene.CachedLayoutObject
import scene.StyledSkinBuilder
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.floor
import kotlin.math.max

/**
 * The tablet's inspector: the weather details (the phone inspector's items, unfolded, [DETAILS_WIDTH]
 * scaled wide; not on the wallpaper) over its parts (see InspectorPart), stacked top down inside the
 * side padding, closer together when compact, on the start side; filled again when the moment model changes.
 */
class ClassicInspectorView(@JvmField val momentModel: MomentModel) : CachedLayoutObject() {
    /** Shown only (the wallpaper's background): takes no input. */
    @JvmField var passive = false

    var isCompact = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var primaryShadow: ShadowFilter? = null
    var shadowFilter: ShadowFilter? = null
    var textFilter: ShadowFilter? = null

    var backgroundSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { removeChild(it) }
            field = value
            if (value != null) addChildAt(value, 0)
            invalidate()
        }

    private var sidePadding = 0
    private val parts: List<InspectorPart> = listOf(ForecastProviderLabel())
    private val details = PhoneInspectorView(momentModel).also { it.getFolder().setExpanded(true) }
    private var attached = false

    private val changeListener = EventListener<Any?> {
        for (part in parts) part.updateData()
        invalidate()
    }

    fun setSidePadding(value: Int) {
        if (sidePadding == value) return
        sidePadding = value
        invalidate()
    }

    /** The font of the parts' texts. */
    fun getFontStyle(): ShadowFilter = textFilter ?: stage?.getUiManager()?.skinBuilder?.defaultStyle ?: StyledSkinBuilder().defaultStyle

    override fun getStyleType(): String = "ClassicInspector"

    /** Touches reach the inspector (hit test) while true. */
    var myEnableHitTest = true

    override fun wantHitTest(): Boolean = myEnableHitTest && super.wantHitTest()

    /** The hint (tap to open the inspector) shows under the parts while true. */
    private var hintVisible = false

    fun isHintVisible(): Boolean = hintVisible

    fun setHintVisible(value: Boolean) {
        if (hintVisible == value) return
        hintVisible = value
        invalidate()
    }

    override fun doInit() {
        if (!passive) addChild(details)
        for (part in parts) part.attach(this)
        attached = true
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(changeListener)
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(changeListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        val scale = stage?.getUiManager()?.getScale() ?: 1f
        val gap = (if (isCompact) 2 else 6) * scale
        var y = gap
        var contentWidth = 0f
        details.setWidth(floor(DETAILS_WIDTH * scale))
        val views = if (attached) (listOf(details).filter { it.parent === this } + parts.map { it.getView() }).filter { it.isVisible() } else emptyList()
        for (view in views) contentWidth = max(contentWidth, LayoutBase.widthOf(view))
        val width = if (explicitWidth.isNaN()) contentWidth + 2 * sidePadding else getWidth()
        for (view in views) {
            view.setX(if (isRtl) width - sidePadding - LayoutBase.widthOf(view) else sidePadding.toFloat())
            view.setY(y)
            y += LayoutBase.heightOf(view) + gap
        }
        resize(width, y, false)
        backgroundSkin?.let { DisplayUtil.setSize(it, getWidth(), getHeight()) }
    }

    companion object {
        const val DETAILS_WIDTH = 320f
    }
}
