package yo.lib.mp.model.mp;

public final class R {

   private R() {
   }

   public static final class xml {
      public static int remote_config_defaults = 2132213775;

      private xml() {
      }
   }
}
