/*
 * Singleton that reports whether the app is in the foreground by asking ForegroundTracker.
 */
package app.state;

import app.foreground.ForegroundTracker;

public final class ForegroundState {
    public static final ForegroundState INSTANCE = new ForegroundState();

    private ForegroundState() {
    }

    public final boolean isForeground() {
        return ForegroundTracker.INSTANCE.isForeground();
    }
}
