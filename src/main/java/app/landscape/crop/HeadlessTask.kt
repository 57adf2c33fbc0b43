package app.landscape.crop

import image.PixelBuffer
import mask.MaskEditor
import rs.lib.mp.event.Signal

/**
 * A landscape wizard step with no screen of its own (it drives an editor the window shows):
 * start() and stop() alternate, finish() stops it and tells finishedEvent.
 */
abstract class HeadlessTask {
    /** What a headless step uses of the landscape wizard that runs it. */
    interface Host {
        /** The landscape being made (its id, also its folder URL). */
        val landscapePath: String

        /** The photo the sky is cut out of. */
        val bottomMenu: PixelBuffer?

        /** The sky mask (PNG bytes) stored so far, or null. */
        var savedMenu: ByteArray?

        val window: Window

        /** Goes back to the previous wizard step. */
        fun onBackAction2()

        /** Reloads the landscape from its folder, then calls [callback]. */
        fun reloadLandscape(callback: () -> Unit)
    }

    /** The window the wizard runs in. */
    interface Window {
        fun getMaskEditor(): MaskEditor
    }

    lateinit var host: Host

    private var running = false
    val finishedEvent = Signal<Any?>()

    fun start() {
        check(!running) { "Already running" }
        running = true
        onStart()
    }

    fun stop() {
        check(running) { "Not running" }
        onStop()
        running = false
    }

    /** Stops first, so finishedEvent's listeners already see isRunning() false. */
    fun finish() {
        stop()
        finishedEvent.dispatch(null)
    }

    fun isRunning(): Boolean = running

    protected abstract fun onStart()

    protected abstract fun onStop()
}
