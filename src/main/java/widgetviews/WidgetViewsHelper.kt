package widgetviews

import android.view.View
import android.widget.RemoteViews
import yo.app.R
import yo.widget.WidgetContext

/** Views every forecast-type widget layout has: the refresh button (a spinner while refreshing) and the config button. */
object WidgetViewsHelper {
    @JvmStatic
    fun bindCommonViews(rv: RemoteViews, context: WidgetContext, refreshing: Boolean) {
        rv.setViewVisibility(R.id.btn_refresh, if (refreshing) View.GONE else View.VISIBLE)
        rv.setViewVisibility(R.id.refresh_progress, if (refreshing) View.VISIBLE else View.GONE)
        val color = context.textColor or (0xff shl 24)
        rv.setInt(R.id.btn_refresh, "setColorFilter", color)
        rv.setInt(R.id.btn_configuration, "setColorFilter", color)
    }
}
