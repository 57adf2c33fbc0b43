/*
 * Shows a frames-per-second readout in the main content while the debug monitor flag is on. start
 * adds a white text on translucent black and posts a Choreographer frame callback, which counts
 * frames and reposts itself each frame; dispose removes both the callback and the view, so it must
 * follow start.
 */
package root

import android.graphics.Color
import android.view.Choreographer
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import yo.app.R
import yo.lib.mp.model.options.DebugOptions

/**
 * Shows the frames per second in a corner of the main screen while the performance monitor is
 * switched on in the debug options.
 */
class FpsViewController(private val fragment: Fragment) {
    private var view: TextView? = null
    private var frames = 0
    private var second = 0L

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            val now = frameTimeNanos / 1000000000L
            // Time is counted in whole seconds, with 0 meaning not started; when the second
            // changes, the frames counted since are divided by the seconds passed, e.g. 120 frames
            // from second 5 to 7 show "fps: 60".
            if (second == 0L) second = now
            frames++
            if (now != second) {
                view?.text = "fps: " + frames / (now - second)
                frames = 0
                second = now
            }
            // A posted frame callback runs only once, so it reposts itself to keep counting.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    fun start() {
        if (!DebugOptions.isNanoMonitorVisible) return
        val parent = fragment.requireView().findViewById<ViewGroup>(R.id.main_content)
        val textView = TextView(fragment.requireContext())
        textView.setTextColor(Color.WHITE)
        textView.setBackgroundColor(0x80000000.toInt())
        parent.addView(textView)
        view = textView
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    fun dispose() {
        // Without a view (start never ran, or already disposed) there is nothing to undo.
        val textView = view ?: return
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        (textView.parent as? ViewGroup)?.removeView(textView)
        view = null
    }
}
