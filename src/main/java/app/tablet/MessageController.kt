package app.tablet

import rs.lib.mp.event.Signal
import scene.RsButton

/**
 * The message label of the phone screen (styled as "message-label"), hidden while it has no
 * message; its size changes lay the screen out again (view's onSizeChange).
 */
class MessageController(private val screen: LandscapeScreen) {
    private val view = MessageView()

    init {
        view.setSkinName("message-label")
        view.init()
        view.setInteractive(false)
        view.isVisible = false
    }

    fun getView(): MessageView = view

    fun dispose() = view.dispose()

    class MessageView : RsButton() {
        val onSizeChange = Signal<Any?>()

        override fun doLayout() {
            val w = getWidth()
            val h = getHeight()
            super.doLayout()
            if (w != getWidth() || h != getHeight()) onSizeChange.dispatch(null)
        }
    }
}
