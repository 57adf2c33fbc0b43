package dimens

import yo.app.R

object WidgetDimens {
    /** The gap between a clock and the forecast below it. */
    @JvmField
    val forecastSpacing = R.dimen.widget_forecast_spacing
}
