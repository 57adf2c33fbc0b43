/*
 * Widget provider whose work is all in the base WidgetProvider.
 */
package yo.widget.clock;

import widgetbase.WidgetProvider;

public final class ClockSmallWidgetProvider extends WidgetProvider {
    public ClockSmallWidgetProvider() {
        // Passes 6, matching its configuration activity.
        super(6);
    }
}
