/*
 * Base contract for widget view parts: release resources and handle intents.
 */
package app.widget.clock;

import android.content.Intent;

public abstract class WidgetViewController {
  public abstract void dispose();

  public abstract boolean handleIntent(Intent intent);
}
