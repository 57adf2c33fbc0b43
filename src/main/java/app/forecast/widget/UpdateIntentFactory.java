/*
 * Second PendingIntent callback with the same arguments as ClickIntentFactory, which the
 * controller wires separately.
 */
package app.forecast.widget;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

public interface UpdateIntentFactory {
  PendingIntent createIntent(int index, boolean isMini, LocationInfo info, long timestamp);
}
