package app.build;

import core.DebugFlags;

/**
 * Only exposes the debug flag captured from DebugFlags when the class is loaded.
 */
public final class BuildFlags {
    public static final BuildFlags INSTANCE = new BuildFlags();
    public static final boolean DEBUG_ENABLED = DebugFlags.DEBUG;

    /** This build shows no ads. */
    public static boolean adsOff = false;
    public static final boolean isDebug = DebugFlags.DEBUG;
    /** A kiosk build: the main screen stays full screen and back goes to the kiosk controller. */
    public static final boolean isKioskMode = false;
    public static final boolean isDemoMode = DebugFlags.demoMode;
    /** Back opens the HUD's inspector first (debug builds). */
    public static final boolean consumeHudBack = false;
    public static final boolean skipEditionCheck = false;

    private BuildFlags() {
    }

    /** The device's screen is of the small size class. */
    public static boolean isSmallScreen() {
        int size = android.content.res.Resources.getSystem().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
}
