package app.tablet

import config.AppConfig
import kotlin.math.floor
import landscape.EventBox
import rs.lib.mp.event.EventListener
import scene.CachedLayoutObject
import scene.RsButton

/**
 * The status line of the phone screen ("Offline", ...), centred over the inspector; hidden while it
 * has no text.
 */
class StatusLabel {
    private val view = RsButton().apply {
        setSkinName("message-label")
        init()
        setInteractive(false)
        isVisible = false
    }

    fun getView(): RsButton = view

    /** Puts the label centred on [centerX], its bottom on [top]. */
    fun layout(centerX: Int, top: Float) {
        view.validate()
        view.setX(floor(centerX - view.getWidth() / 2f))
        view.setY(floor(top - view.getHeight()))
    }
}

/** The popup of the phone screen (a hint or offer over the landscape); active while it has one. */
class PopupController {
    private val view = StackBox()

    fun isActive(): Boolean = view.children.isNotEmpty()

    fun getView(): StackBox = view
}

/** The room the time bar keeps on the screen: the reserved height, and at least [getMinSize] px. */
class TimeBarLayout {
    private var reservedHeight = 0f
    private var minSize = 0

    fun setReservedHeight(value: Float) {
        reservedHeight = value
    }

    fun getReservedHeight(): Float = reservedHeight

    fun setMinSize(value: Int) {
        minSize = value
    }

    fun getMinSize(): Int = minSize

    /** The height kept for the time bar. */
    fun getHeight(): Float = maxOf(reservedHeight, minSize.toFloat())
}

/** The landscape's place on a HUD screen: its viewport gives the landscape view its bounds. */
class LandscapeViewController(private val screen: HudView) {
    private val view = Viewport()

    fun getView(): Viewport = view

    inner class Viewport : CachedLayoutObject() {
        fun setBounds(x: Float, y: Float, w: Float, h: Float) {
            setX(x)
            setY(y)
            setSize(w, h)
        }

        /** Hands the bounds to the landscape view of the screen's session. */
        fun update() {
            validate()
            if (screen.isSessionStarted()) screen.getLandscapeNest().setBounds(getX(), getY(), getWidth(), getHeight())
        }
    }
}

/** The debug panel of a HUD screen (only while debugging): its column of debug controls. */
open class DebugPanelController {
    private val panel = StackBox()

    /** The panel, or null while it has nothing to show. */
    fun getPanel(): StackBox? = panel.takeIf { it.children.isNotEmpty() }

    /** The panel is in use (it has something to show). */
    open fun isActive(): Boolean = panel.children.isNotEmpty()

    /** The switch that the screen places under its content. */
    open fun getButton(): CachedLayoutObject = panel
}

/**
 * Shows the events waiting in the event box of the screen's landscape session, one label each,
 * newest last; start() begins following the box (once the session has started).
 */
class EventBoxView(private val screen: HudView) : StackBox(true, 0f) {
    private var started = false
    private var box: EventBox? = null
    private val listener = EventListener<Any?> { threadController.post { rebuild() } }

    fun start() {
        started = true
        attach()
    }

    private fun attach() {
        if (box != null || !screen.isSessionStarted()) return
        box = screen.sessionController.eventBox.also { it.onChange.addListener(listener) }
        rebuild()
    }

    override fun doLayout() {
        if (started) attach()
        super.doLayout()
    }

    private fun rebuild() {
        while (children.isNotEmpty()) children.last().dispose()
        box?.getEvents()?.forEach { e ->
            addChild(RsButton().apply {
                setSkinName("message-label")
                init()
                setInteractive(false)
                labelValue = AppConfig.translate(e.type ?: "")
            })
        }
        invalidate()
    }

    override fun doDispose() {
        box?.onChange?.removeListener(listener)
        super.doDispose()
    }
}
