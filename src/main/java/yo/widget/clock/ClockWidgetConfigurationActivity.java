/*
 * Configures a widget through the shared base activity with both option groups enabled.
 */
package yo.widget.clock;

import widgetbase.WidgetConfigurationOptions;

public final class ClockWidgetConfigurationActivity extends widgetbase.WidgetConfigurationActivity {
    public ClockWidgetConfigurationActivity() {
        // Passes 5, the same value as ClockWidgetProvider.
        super(5);
        WidgetConfigurationOptions context = new WidgetConfigurationOptions();
        context.extraOptionsEnabled = true;
        context.optionsEnabled = true;
        setOptions(context);
    }
}
