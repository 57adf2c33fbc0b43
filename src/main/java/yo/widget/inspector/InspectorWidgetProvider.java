/*
 * Widget provider whose work is all in the base WidgetProvider.
 */
package yo.widget.inspector;

import widgetbase.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {
    public InspectorWidgetProvider() {
        // Passes 4, matching its configuration activity.
        super(4);
    }
}
