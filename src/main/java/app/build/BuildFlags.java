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
}
