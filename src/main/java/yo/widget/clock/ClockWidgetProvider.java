/*
 * Widget provider whose work is all in the base WidgetProvider.
 */
package yo.widget.clock;

import widgetbase.WidgetProvider;

public final class ClockWidgetProvider extends WidgetProvider {
    public ClockWidgetProvider() {
        // Passes 5, matching its configuration activity.
        super(5);
    }
}
