package app.header

import font.ShadowFilter
import main.LocationModel
import main.MainLandscape
import yo.lib.skin.SkinnedContainer

/**
 * The bar at the top of the main screen: its background skin spans the whole bar, the status bar
 * and top inset included; below them the location button fills the rest.
 */
class HeaderBar(private val controller: LocationModel) : SkinnedContainer(null) {
    /** The bar of the location that [landscape]'s view shows. */
    constructor(landscape: MainLandscape) : this(landscape.getLocationModel())

    /** Space kept free above the content, besides the status bar. */
    var topInset = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /** The text style of the bar's labels, as the skin builder sets it. */
    var shadowFilter: ShadowFilter? = null

    private var statusBarHeight = 0f
    private var locationButton: HeaderLocationButton? = null

    fun getController(): LocationModel = controller

    fun setStatusBarHeight(value: Float) {
        if (statusBarHeight == value) return
        statusBarHeight = value
        invalidate()
    }

    /** The room above the bar's content (the stage's top offset); same as the status bar height. */
    fun setOffsetY(value: Float) = setStatusBarHeight(value)

    override fun getDebugName(): String = "Header"

    override fun doInit() {
        val b = HeaderLocationButton(this)
        addChild(b)
        locationButton = b
    }

    override fun doLayout() {
        super.doLayout()
        val b = locationButton ?: return
        val top = statusBarHeight + topInset
        b.setX(0f)
        b.setY(top)
        b.setSize(getWidth(), getHeight() - top)
        b.validate()
    }
}
