/*
 * Wraps RemoteViews construction from a map in a static factory method.
 */
package app.widget.clock;

import android.widget.RemoteViews;

import java.util.Map;

public abstract class RemoteViewsHelper {
  public static RemoteViews create(Map map) {
    return new RemoteViews(map);
  }
}
