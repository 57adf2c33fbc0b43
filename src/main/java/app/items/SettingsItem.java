/*
 * Base for a settings entry whose title, summary, icon and action are held in fields and read
 * through getters, with run left to subclasses for what the entry does.
 */
package app.items;

public abstract class SettingsItem {
   private String title;
   private String summary;
   private SettingsAction icon;
   private boolean enabled = true;
   private SettingsAction action;

   /**
    * Subclasses supply the behavior; this class itself never calls run.
    */
   public abstract void run();

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final String getSummary() {
      return this.summary;
   }

   public final SettingsAction getIcon() {
      return this.icon;
   }

   public final SettingsAction getAction() {
      return this.action;
   }

   public final String getTitle() {
      return this.title;
   }

   public final void setSummary(String summary) {
      this.summary = summary;
   }

   public final void setIcon(SettingsAction icon) {
      this.icon = icon;
   }

   public final void setTitle(String title) {
      this.title = title;
   }
}
