/*
 * Callback that builds the PendingIntent a forecast view attaches to a clicked item.
 */
package app.forecast.widget;

import android.app.PendingIntent;

import yo.lib.mp.model.location.LocationInfo;

public interface ClickIntentFactory {
  PendingIntent createIntent(int index, boolean isMini, LocationInfo info, long timestamp);
}
