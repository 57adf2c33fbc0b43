/*
 * Configures a widget through the shared base activity, setting only optionsEnabled.
 */
package yo.widget.small;

import widgetbase.WidgetConfigurationActivity;
import widgetbase.WidgetConfigurationOptions;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public MiniWidgetConfigurationActivity() {
        // Passes 1, the same value as MiniWidgetProvider.
        super(1);
        WidgetConfigurationOptions context = new WidgetConfigurationOptions();
        context.optionsEnabled = true;
        setOptions(context);
    }
}
