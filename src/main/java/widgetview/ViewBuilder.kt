package widgetview

import android.widget.RemoteViews
import app.widget.RemoteViewsHelper
import core.MainThread
import yo.app.R

/** Builds a widget's remote views from [layoutId] and its background look. */
abstract class ViewBuilder {
    @JvmField
    var backgroundResId = 0

    /** RGB colour of the background and its opacity (0..1). */
    @JvmField
    var backgroundColor = 0

    @JvmField
    var backgroundAlpha = 1f

    @JvmField
    var textColor = 0xFFFFFF

    /** The device (Material You) theme colours the layout itself: no colours are set. */
    @JvmField
    protected var deviceTheme = false

    @JvmField
    protected var layoutId = 0

    fun setDeviceTheme(value: Boolean) {
        deviceTheme = value
    }

    fun setLayoutId(id: Int) {
        layoutId = id
    }

    protected fun createViews(): RemoteViews {
        val rv = RemoteViews(MainThread.getInstance().getContext().packageName, layoutId)
        if (backgroundResId != 0) rv.setImageViewResource(R.id.background, backgroundResId)
        if (!deviceTheme) {
            RemoteViewsHelper.setColorFilterOpaque(rv, R.id.background, backgroundColor)
            RemoteViewsHelper.setImageAlpha(rv, R.id.background, Math.round(backgroundAlpha * 255))
        }
        return rv
    }

    abstract fun build(): RemoteViews
}
