/*
 * Global, mutable timeout values shared by download code. The static initializer sets load, save
 * and connect to 10000 each. lastTimeout has no initializer, so it starts at 0.
 */
package app.download;

public final class TimeoutSettings {
    public static final TimeoutSettings instance = new TimeoutSettings();

    public static long saveTimeout;
    public static long loadTimeout;
    public static long connectTimeout;

    public static long lastTimeout;

    static {
        loadTimeout = 10000L;
        saveTimeout = 10000L;
        connectTimeout = 10000L;
    }

    private TimeoutSettings() {
    }
}
