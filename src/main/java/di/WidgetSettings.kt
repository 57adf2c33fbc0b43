package di

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.util.SizeF

/**
 * A widget's size as the launcher reports it (dp): width from min (portrait) to max (landscape),
 * height from max (portrait) to min (landscape); from Android 12 the exact sizes too.
 */
class WidgetSettings(options: Bundle?) {
    @JvmField var minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 0
    @JvmField var minHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) ?: 0
    @JvmField var maxWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) ?: 0
    @JvmField var maxHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 0
    private var sizes: List<SizeF>? =
        if (Build.VERSION.SDK_INT >= 31) options?.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES) else null

    @JvmField var portraitWidth = minWidth
    @JvmField var portraitHeight = maxHeight
    @JvmField var landscapeWidth = maxWidth
    @JvmField var landscapeHeight = minHeight

    fun getSizes(): List<SizeF>? = sizes

    fun copy(): WidgetSettings = WidgetSettings(null).also {
        it.minWidth = minWidth; it.minHeight = minHeight; it.maxWidth = maxWidth; it.maxHeight = maxHeight; it.sizes = sizes
        it.portraitWidth = minWidth; it.portraitHeight = maxHeight; it.landscapeWidth = maxWidth; it.landscapeHeight = minHeight
    }

    override fun toString() = "WidgetSettings(min=${minWidth}x$minHeight, max=${maxWidth}x$maxHeight)"
}
