/*
 * Holds the log tag for SAF landscape storage.
 */
package yo.lib.mp.model.landscape.saf;

public final class LandscapeSafRepositoryKt {
   private static final String LOG_TAG = "LandscapeStorage";
}
