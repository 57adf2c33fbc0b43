/*
 * Returns the platform's AppWidgetManager for the Android context it is given.
 */
package e5

import android.appwidget.AppWidgetManager
import android.content.Context

object WidgetManagerUtil {
    @JvmStatic
    fun getManager(context: Context): AppWidgetManager = AppWidgetManager.getInstance(context)
}
