package app.header

import font.ShadowFilter
import main.LocationModel
import main.MainLandscape
import resources.EditorAtlas
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Icon
import scene.Button2
import yo.lib.skin.SkinnedContainer

/**
 * The bar at the top of the main screen: its background skin spans the whole bar, the status bar
 * and top inset included; below them the location button fills the rest, beside the menu button
 * when the bar is given a [menuListener] (the phone's and the tablet's screens, where the HUD has no other).
 */
class HeaderBar(private val controller: LocationModel, private val menuListener: EventListener<Event?>? = null) : SkinnedContainer(null) {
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
    private var menuButton: Button2? = null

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
        val listener = menuListener ?: return
        val m = Button2()
        m.setSkinName("round-button")
        m.isIconOnly = true
        m.setIcon(Icon(EditorAtlas.getInstance().getAtlas().getTexture("ic_more_vert_white_24dp")))
        m.onClick.add(listener)
        addChild(m)
        menuButton = m
    }

    override fun doLayout() {
        super.doLayout()
        val b = locationButton ?: return
        val top = statusBarHeight + topInset
        b.setX(0f)
        b.setY(top)
        val m = menuButton
        val side = if (m != null) getHeight() - top else 0f
        b.setSize(getWidth() - side, getHeight() - top)
        b.validate()
        if (m != null) {
            m.setX(getWidth() - side)
            m.setY(top)
            m.setSize(side, side)
            m.validate()
        }
    }
}
