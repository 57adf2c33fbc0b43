package widgetbase

import android.appwidget.AppWidgetProvider

/** Home-screen widget provider of one widget kind (1 mini .. 6 small clock). */
open class WidgetProvider(val kind: Int) : AppWidgetProvider()
