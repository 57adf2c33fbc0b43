package yo.lib.mp.model.ui;

public final class YoUiUtilKt {
    /**
     * Seen timeout in millis.
     */
    public static final long SEEN_TIMEOUT_MS = 2000L;
}
