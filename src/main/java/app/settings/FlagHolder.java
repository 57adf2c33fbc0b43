/*
 * A mutable box around one boolean, set at construction and writable directly.
 */
package app.settings;

public final class FlagHolder {
   public boolean flag;

   public FlagHolder(boolean flag) {
      this.flag = flag;
   }
}
