/*
 * Widget provider whose work is all in the base WidgetProvider.
 */
package yo.widget.small;

import widgetbase.WidgetProvider;

public class NanoWidgetProvider extends WidgetProvider {
    public NanoWidgetProvider() {
        // Passes 2, matching its configuration activity.
        super(2);
    }
}
