/*
 * Small helpers for Android views: visibility as GONE or INVISIBLE, enabled state, drawables and
 * inflaters from the view's context, and running code once the view has a layout.
 */
package ui

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat

object ViewUtils {
    /** VISIBLE or GONE. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** VISIBLE or INVISIBLE: the view keeps its place. */
    @JvmStatic
    fun setShown(view: View, shown: Boolean) {
        view.visibility = if (shown) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    @JvmStatic
    fun setEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
    }

    @JvmStatic
    fun getDrawable(view: View, id: Int): Drawable? = ContextCompat.getDrawable(view.context, id)

    @JvmStatic
    fun inflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    /** Calls [block] once, now if the view is laid out already, else after its next layout. */
    @JvmStatic
    fun onLayout(view: View, block: () -> Unit) {
        // A view that is laid out and has no pending layout request already has its size, so the
        // block runs at once.
        if (view.isLaidOut && !view.isLayoutRequested) {
            block()
            return
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                // Removing the listener first makes the block run only once, even though layouts
                // repeat.
                v.removeOnLayoutChangeListener(this)
                block()
            }
        })
    }
}
