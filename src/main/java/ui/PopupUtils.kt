package ui

import android.widget.PopupWindow

object PopupUtils {
    /** Sets the popup's shadow depth in dp (API 21+). */
    @JvmStatic
    fun setElevation(popup: PopupWindow, dp: Float) {
        popup.elevation = dp * popup.contentView.resources.displayMetrics.density
    }
}
