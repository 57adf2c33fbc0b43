/*
 * Singleton exposing a static start-time value that this class only reads and never sets.
 */
package app.state;

/**
 * Holds start time.
 */
public final class StartTimeHolder {
    public static final StartTimeHolder INSTANCE = new StartTimeHolder();
    private static long startTime;

    private StartTimeHolder() {
    }

    public final long getStartTime() {
        return startTime;
    }
}
