/*
 * Configures a widget through the shared base activity, setting only optionsEnabled.
 */
package yo.widget.small;

import widgetbase.WidgetConfigurationActivity;
import widgetbase.WidgetConfigurationOptions;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public NanoWidgetConfigurationActivity() {
        // Passes 2, the same value as NanoWidgetProvider.
        super(2);
        WidgetConfigurationOptions context = new WidgetConfigurationOptions();
        context.optionsEnabled = true;
        setOptions(context);
    }
}
