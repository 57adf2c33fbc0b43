package app.build;

import core.DebugFlags;

/**
 * Only exposes the debug flag captured from DebugFlags when the class is loaded.
 */
public final class BuildFlags {
    public static final BuildFlags INSTANCE = new BuildFlags();
    public static final boolean DEBUG_ENABLED = DebugFlags.DEBUG;

    private BuildFlags() {
    }

    /** The device's screen is of the small size class. */
    public static boolean isSmallScreen() {
        int size = android.content.res.Resources.getSystem().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
}
