/*
 * Shows a view or hides it as GONE, which frees its space.
 */
package ui

import android.view.View

object ViewUtil {
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
