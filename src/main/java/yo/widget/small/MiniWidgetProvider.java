/*
 * Widget provider whose work is all in the base WidgetProvider.
 */
package yo.widget.small;

import widgetbase.WidgetProvider;

public class MiniWidgetProvider extends WidgetProvider {
    public MiniWidgetProvider() {
        // Passes 1, matching its configuration activity.
        super(1);
    }
}
