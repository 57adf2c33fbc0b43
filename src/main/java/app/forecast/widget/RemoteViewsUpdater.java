/*
 * Callback through which a view lets its owner add bindings to its RemoteViews.
 */
package app.forecast.widget;

import android.widget.RemoteViews;

public interface RemoteViewsUpdater {
  void updateViews(RemoteViews rv);
}
