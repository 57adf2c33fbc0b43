/*
 * A telemetry log whose event name is always "commonSchemaEvent".
 */
package app.events;

import telemetry.TelemetryLog;

public class CommonSchemaEvent extends TelemetryLog {
    @Override
    public String getEventName() {
        return "commonSchemaEvent";
    }
}
