/*
 * Process-wide notifier for major landscape storage changes, held in a static Signal that
 * listeners subscribe to through getOnMajorChange.
 */
package yo.lib.mp.model.landscape.author;

import rs.lib.mp.event.Signal;

public final class LandscapeStorageNotifier {
    public static final LandscapeStorageNotifier INSTANCE = new LandscapeStorageNotifier();

    /**
     * Static, so every caller shares the same signal.
     */
    private static final Signal onMajorChange = new Signal(false);

    private LandscapeStorageNotifier() {}

    public final void dispatchMajorChange() {
        // Sends no payload.
        onMajorChange.dispatch(null);
    }

    public final Signal getOnMajorChange() {
        return onMajorChange;
    }
}
