/*
 * Static access point for the shared Advertising object; the private constructor leaves INSTANCE
 * as the only instance.
 */
package yo.lib.mp.model.ad;

import ads.Advertising;

public final class YoAdvertisingAccess {
    private static Advertising advertising;
    public static final YoAdvertisingAccess INSTANCE = new YoAdvertisingAccess();

    // No advertising is provided: always null.
    public static Advertising getAdvertising() {
        return null;
    }

    public static void setAdvertising(Advertising value) {
    }

    private YoAdvertisingAccess() {
    }
}
