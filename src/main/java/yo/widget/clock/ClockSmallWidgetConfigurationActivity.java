/*
 * Configures a widget through the shared base activity with both option groups enabled.
 */
package yo.widget.clock;

import widgetbase.WidgetConfigurationOptions;

public final class ClockSmallWidgetConfigurationActivity extends widgetbase.WidgetConfigurationActivity {
    public ClockSmallWidgetConfigurationActivity() {
        // Passes 6, the same value as ClockSmallWidgetProvider.
        super(6);
        WidgetConfigurationOptions context = new WidgetConfigurationOptions();
        context.extraOptionsEnabled = true;
        context.optionsEnabled = true;
        setOptions(context);
    }
}
