/*
 * A mutable holder for one string, null until setText is called.
 */
package app.settings;

public final class StringHolder {
   private String text;

   public final String getText() {
      return this.text;
   }

   public final void setText(String text) {
      this.text = text;
   }
}
