/*
 * Lays out an optional icon and a lazily created label in the area, then runs a countdown that
 * removes both when it ends. setText may come before or after display; the label made on the first
 * display is reused, and each display restarts the timer.
 */
package header

import font.ColorFilter2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import text.FilterFactory
import timer.CountdownTimer

/**
 * Shows a message in a header's message area: the text, after the icon when there is one, for
 * DISPLAY_MS; a new message replaces what the area showed.
 */
class HeaderController(private val area: DisplayContainer, private val icon: DisplayObject?) {
    private var text = ""
    private var label: ColorFilter2? = null
    private val timer = CountdownTimer(DISPLAY_MS, 1)

    init {
        timer.onFinishSignal.add(EventListener<Any?> { hide() })
    }

    fun setText(value: String) {
        text = value
        label?.setText(value)
    }

    fun display() {
        area.removeChildren()
        var x = 0f
        icon?.let {
            area.addChild(it)
            // The label starts ICON_GAP past the icon's width; an icon that is not a Bitmap2
            // counts as width 0, so a 24-wide bitmap puts the label at x = 32.
            x = ICON_GAP + ((it as? Bitmap2)?.width ?: 0f)
        }
        val l = label ?: FilterFactory.create(area.requireStage().uiManager.skinBuilder.defaultStyle).also { label = it }
        l.setText(text)
        l.x = x
        area.addChild(l)
        // Stopping and resetting before start gives a display during a running countdown the full
        // DISPLAY_MS again.
        timer.stop()
        timer.reset()
        timer.start()
    }

    private fun hide() {
        // Each is removed only while its parent is still this area.
        label?.let { if (it.parent === area) area.removeChild(it) }
        icon?.let { if (it.parent === area) area.removeChild(it) }
    }

    companion object {
        const val DISPLAY_MS = 5000L
        private const val ICON_GAP = 8f
    }
}
