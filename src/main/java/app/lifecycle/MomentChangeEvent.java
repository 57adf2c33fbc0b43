/*
 * Event that carries a moment together with the widget id it belongs to.
 */
package app.lifecycle;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

public class MomentChangeEvent extends Event {
    public Moment moment;
    public String widgetId;

    public MomentChangeEvent(String widgetId, Moment moment) {
        // Listeners match on this exact type string, "wigetMomentChange".
        super("wigetMomentChange");
        this.widgetId = widgetId;
        this.moment = moment;
    }
}
