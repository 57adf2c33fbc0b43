package device

import core.ContextHolder

/**
 * The screen's density.
 */
object Display {
    /** Dots per inch of the screen. */
    @JvmStatic
    fun dpi(): Int = ContextHolder.getContext().resources.displayMetrics.densityDpi

    @JvmStatic
    fun getScreenWidth(): Int = ContextHolder.getContext().resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = ContextHolder.getContext().resources.displayMetrics.heightPixels
}
