package remoteviews

import android.widget.RemoteViews

/** Image tint and alpha of a remote ImageView (ImageView.setColorFilter / setImageAlpha). */
object RemoteViewsHelper {
    @JvmStatic
    fun setTint(rv: RemoteViews, viewId: Int, color: Int) {
        rv.setInt(viewId, "setColorFilter", color)
    }

    @JvmStatic
    fun setAlpha(rv: RemoteViews, viewId: Int, alpha: Int) {
        rv.setInt(viewId, "setImageAlpha", alpha)
    }
}
