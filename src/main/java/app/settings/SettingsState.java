/*
 * A plain mutable pair of an enabled flag and a string value.
 */
package app.settings;

public final class SettingsState {
   public boolean enabled;
   public String value;
}
