/*
 * Configures a widget through the shared base activity, setting only extraOptionsEnabled.
 */
package yo.widget.forecast;

import widgetbase.WidgetConfigurationActivity;
import widgetbase.WidgetConfigurationOptions;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public ForecastWidgetConfigurationActivity() {
        // Passes 3, the same value as ForecastWidgetProvider.
        super(3);
        WidgetConfigurationOptions context = new WidgetConfigurationOptions();
        context.extraOptionsEnabled = true;
        setOptions(context);
    }
}
