package remoteviews

import android.widget.RemoteViews
import widgetview.ViewBuilder
import yo.app.R

/** The small clock with a forecast under it: both built apart and put in the containers of the layout. */
class ExtendedRemoteViewsBuilder : ViewBuilder() {
    private var clockViews: ViewBuilder? = null
    private var forecastViews: RemoteViews? = null

    fun setClockViews(value: ViewBuilder?) { clockViews = value }

    fun setForecastViews(value: RemoteViews?) { forecastViews = value }

    override fun build(): RemoteViews {
        val rv = createViews()
        rv.removeAllViews(R.id.clock_container)
        clockViews?.let { rv.addView(R.id.clock_container, it.build()) }
        forecastViews?.let {
            rv.removeAllViews(R.id.forecast_container)
            rv.addView(R.id.forecast_container, it)
        }
        return rv
    }
}
