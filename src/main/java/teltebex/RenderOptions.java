package teltebex;

import text.StringUtil;

import app.thunder.TimeDelta;

public final class RenderOptions {
   public boolean all;
   public TimeDelta contextDelta;
   /**
    * This is the only field behind an accessor pair. The others are written directly.
    */
   private boolean enabled;
   public boolean size;
   public boolean mist;
   /** The sun (and moon) moved. */
   public boolean sun;

   /** The context's delta when the light changed (or everything), else null. */
   public TimeDelta getLight() {
      TimeDelta d = this.contextDelta;
      if (this.all) return d != null ? d : new TimeDelta();
      return d != null && (d.all || d.light) ? d : null;
   }

   /** The context's delta behind this sky change, null when the sky changed by itself. */
   public TimeDelta getSky() {
      return this.contextDelta;
   }

   public final boolean getEnabled() {
      return this.enabled;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public String toString() {
      // trimIndent removes the shared leading indentation, so each field prints on its own line.
      return StringUtil.trimIndent("\n            all=" + this.all + "\n            size=" + this.size + "\n            mist=" + this.mist
              + "\n            contextDelta...\n            " + this.contextDelta + "\n            ");
   }
}
