/*
 * Configures a widget through the shared base activity with both option groups enabled.
 */
package yo.widget.inspector;

import widgetbase.WidgetConfigurationActivity;
import widgetbase.WidgetConfigurationOptions;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {
    public InspectorWidgetConfigurationActivity() {
        // Passes 4, the same value as InspectorWidgetProvider, before options are set.
        super(4);
        WidgetConfigurationOptions context = new WidgetConfigurationOptions();
        context.extraOptionsEnabled = true;
        context.optionsEnabled = true;
        setOptions(context);
    }
}
