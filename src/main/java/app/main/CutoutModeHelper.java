/*
 * Writes the given display cutout mode into a window's layout parameters.
 */
package app.main;

import android.view.WindowManager;

public abstract class CutoutModeHelper {
  public static void setCutoutMode(WindowManager.LayoutParams lp, int mode) {
    lp.layoutInDisplayCutoutMode = mode;
  }
}
