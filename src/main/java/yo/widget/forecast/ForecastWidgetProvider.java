/*
 * Widget provider whose work is all in the base WidgetProvider.
 */
package yo.widget.forecast;

import widgetbase.WidgetProvider;

public class ForecastWidgetProvider extends WidgetProvider {
    public ForecastWidgetProvider() {
        // Passes 3, matching its configuration activity.
        super(3);
    }
}
