/*
 * A widget titled with the localized Preview string. On show it puts its host in info mode and
 * refreshes it, and on hide it sets the host back to none after the parent's own hide handling.
 */
package app.landscape.crop;

import config.AppConfig;

public final class PreviewScreen extends PreviewWidget {
   public PreviewScreen() {
      super(AppConfig.getLocalizedString("Preview"));
   }

   @Override
   protected void onShow() {
      this.getHost().setMode("info");
      this.getHost().refresh();
   }

   @Override
   protected void onHide() {
      super.onHide();
      this.getHost().setMode("none");
   }

   @Override
   protected void onDispose() {
   }
}
