package app.tablet

import font.ColorFilter2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import scene.CachedLayoutObject
import scene.StyledSkinBuilder
import text.FilterFactory

/**
 * The layer of controls over the landscape. It shows while available (the screen allows it); open
 * is the user's choice (see [getVisibilityController]), which the screens lay out (a closed HUD
 * hides its actions or slides away). Its size is that of the content laid out in it.
 */
class Hud : CachedLayoutObject() {
    private var open = true
    private var available = true
    private var scrollEnabled = false
    private var headerHeight = 0f
    private var topInset = 0f
    private var contentWidth = 0f
    private var contentHeight = 0f
    private val visibilityController = VisibilityController()

    fun isOpen(): Boolean = open

    fun setOpen(value: Boolean) {
        if (open == value) return
        open = value
        invalidate()
    }

    fun isAvailable(): Boolean = available

    fun setAvailable(value: Boolean) {
        if (available == value) return
        available = value
        updateVisible()
    }

    private fun updateVisible() {
        isVisible = available
    }

    fun getVisibilityController(): VisibilityController = visibilityController

    /** The content (the controls) shown: the HUD's open state as the options ask. */
    fun setContentVisible(value: Boolean) = setOpen(value)

    /** The HUD is expanded (open) with its actions shown. */
    fun isExpanded(): Boolean = open

    private var tutorialVisible = false

    /** The tutorial's hints may show on the HUD. */
    fun setTutorialVisible(value: Boolean) {
        if (tutorialVisible == value) return
        tutorialVisible = value
        invalidate()
    }

    fun isTutorialVisible(): Boolean = tutorialVisible

    private var scrollOffset = 0f

    /** Where the scrollable part starts (under the top stack). */
    fun setScrollOffset(value: Float) {
        scrollOffset = value
    }

    fun getScrollOffset(): Float = scrollOffset

    /** The content may be dragged up and down when taller than the screen. */
    fun setScrollEnabled(value: Boolean) {
        scrollEnabled = value
    }

    fun isScrollEnabled(): Boolean = scrollEnabled

    /** The height of the header part (forecast and time bar) at the HUD's top. */
    fun setHeaderHeight(value: Float) {
        headerHeight = value
    }

    fun getHeaderHeight(): Float = headerHeight

    /** The room taken at the top (under the status bar) before the HUD's own controls. */
    fun setTopInset(value: Float) {
        topInset = value
    }

    fun getTopInset(): Float = topInset

    /** The size of everything laid out in the HUD (the HUD takes it). */
    fun setContentSize(w: Float, h: Float) {
        contentWidth = w
        contentHeight = h
        setSize(w, h)
    }

    fun getContentHeight(): Float = contentHeight

    /** Hides or shows the HUD as the user asks (the open state). */
    inner class VisibilityController {
        fun setHidden(value: Boolean) = setOpen(!value)

        fun isHidden(): Boolean = !open
    }

    /** The weather details of the HUD: open when the HUD is (back may open them first). */
    inner class Inspector {
        fun isOpen(): Boolean = open

        fun open() = setOpen(true)
    }

    private val inspector = Inspector()

    fun getInspector(): Inspector = inspector

    /** The HUD's action bar: onAction tells its actions (an Event; a listener may mark it consumed). */
    class ActionBar {
        val onAction = Signal<Event>()
    }

    class Controls {
        private val actionBar = ActionBar()

        fun getActionBar(): ActionBar = actionBar
    }

    private val controls = Controls()

    fun getControls(): Controls = controls

    private var messageText = ""

    /** The text of the next message animation. */
    fun setMessageText(value: String) {
        messageText = value
    }

    fun createMessageAnimation(): MessageAnimation = MessageAnimation(messageText)

    /** A message shown in the middle of the HUD for a moment (MESSAGE_MS), then taken away. */
    inner class MessageAnimation(text: String) : DisplayContainer() {
        private val field: ColorFilter2 =
            FilterFactory.create(stage?.getUiManager()?.skinBuilder?.defaultStyle ?: StyledSkinBuilder().defaultStyle)

        init {
            field.text = text
            addChild(field)
        }

        fun start() {
            x = (getWidth() - field.width) / 2f
            y = (getHeight() - field.height) / 2f
            val thread = threadController ?: return
            thread.postDelayed({ if (!isDisposed) dispose() }, MESSAGE_MS)
        }
    }

    companion object {
        const val MESSAGE_MS = 3000L
    }
}
