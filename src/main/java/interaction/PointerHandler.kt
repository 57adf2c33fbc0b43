package interaction

import app.ui.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RsMotionEvent

/**
 * Tells its callback when a display object is tapped: pressed and released with no drag in
 * between.
 */
class PointerHandler {
    private val tapListener = TapListener()
    private var callback: Callback? = null

    fun interface Callback {
        fun handle(e: RsMotionEvent)
    }

    private val tapHandler = object : TapListener.TapHandler() {
        override fun onTap(event: RsMotionEvent) {
            callback?.handle(event)
        }
    }

    /** Told of a tap on the object given to [add]. */
    interface Listener {
        fun onClick(e: RsMotionEvent)
    }

    /** As [attach], with a tap listener. */
    fun add(dob: DisplayContainer, listener: Listener) = attach(dob) { listener.onClick(it) }

    fun attach(dob: DisplayContainer, callback: Callback) {
        this.callback = callback
        tapListener.attach(dob, tapHandler)
    }

    /** Stops listening; the callback is not called any more. */
    fun dispose() {
        if (callback == null) return
        tapListener.detach()
        callback = null
    }
}
