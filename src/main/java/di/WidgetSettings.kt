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
    val minWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 0
    val minHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) ?: 0
    val maxWidth = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) ?: 0
    val maxHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 0
    private val sizes: List<SizeF>? =
        if (Build.VERSION.SDK_INT >= 31) options?.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES) else null

    val portraitWidth get() = minWidth
    val portraitHeight get() = maxHeight
    val landscapeWidth get() = maxWidth
    val landscapeHeight get() = minHeight

    fun getSizes(): List<SizeF>? = sizes

    override fun toString() = "WidgetSettings(min=${minWidth}x$minHeight, max=${maxWidth}x$maxHeight)"
}
