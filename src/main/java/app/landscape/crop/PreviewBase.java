/*
 * Its constructor leaves each subclass instance disabled, hidden and non-interactive.
 */
package app.landscape.crop;

public abstract class PreviewBase extends HostedTask {
   public PreviewBase() {
      this.setEnabled(false);
      this.setVisible(false);
      this.setInteractive(false);
   }
}
