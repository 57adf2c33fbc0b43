/*
 * Static helpers that queue property changes for one view id inside a RemoteViews. The changes
 * take effect when the RemoteViews is applied to its host. @JvmStatic lets Java call them directly
 * on the object. The color and alpha setters go through RemoteViews.setInt by method name, so the
 * target view must have that method accepting an int.
 */
package app.widget

import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewsHelper {

    @JvmStatic
    fun setBackgroundColor(rv: RemoteViews, viewId: Int, color: Int) {
        setInt(rv, viewId, "setBackgroundColor", color)
    }

    @JvmStatic
    fun setColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        setInt(rv, viewId, "setColorFilter", color)
    }

    @JvmStatic
    fun setColorFilterOpaque(rv: RemoteViews, viewId: Int, color: Int) {
        // Keeps the RGB bits and forces alpha to 0xff, so 0x80336699 becomes 0xFF336699.
        setInt(rv, viewId, "setColorFilter", (0xff shl 24) or (color and 0xffffff))
    }

    // Sets the left and right margins, in pixels
    @JvmStatic
    fun setLayoutMargin(remoteViews: RemoteViews, viewId: Int, margin: Float) {
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, margin, TypedValue.COMPLEX_UNIT_PX)
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, margin, TypedValue.COMPLEX_UNIT_PX)
    }

    @JvmStatic
    fun setImageAlpha(rv: RemoteViews, viewId: Int, alpha: Int) {
        rv.setInt(viewId, "setImageAlpha", alpha)
    }

    @JvmStatic
    private fun setInt(views: RemoteViews, viewId: Int, methodName: String, value: Int) {
        views.setInt(viewId, methodName, value)
    }

    @JvmStatic
    fun setTextSizePx(rv: RemoteViews, viewId: Int, size: Int) {
        // The size is taken as raw pixels, whereas setTextSizeDp scales it by screen density.
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    @JvmStatic
    fun setTextSizeDp(rv: RemoteViews, viewId: Int, size: Int) {
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    @JvmStatic
    fun setVisibleOrGone(remoteViews: RemoteViews, viewId: Int, flag: Boolean) {
        // GONE removes the view from the layout, whereas setVisibleOrInvisible's INVISIBLE keeps
        // its space.
        remoteViews.setViewVisibility(viewId, if (flag) View.VISIBLE else View.GONE)
    }

    @JvmStatic
    fun setVisibleOrInvisible(remoteViews: RemoteViews, viewId: Int, flag: Boolean) {
        remoteViews.setViewVisibility(viewId, if (flag) View.VISIBLE else View.INVISIBLE)
    }
}
