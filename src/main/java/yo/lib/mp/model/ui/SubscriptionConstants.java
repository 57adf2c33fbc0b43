/*
 * Shared keys and indices for the subscription screen: a log tag, feature page indices, and names
 * of extras.
 */
package yo.lib.mp.model.ui;

/** @noinspection unused*/
public final class SubscriptionConstants {
    public static final SubscriptionConstants INSTANCE = new SubscriptionConstants();
    public static final String LOG_TAG = "Subscriptions";
    /**
     * Page indices run from 0 to 3, one for each feature page.
     */
    public static final int PAGE_INDEX_NO_ADS = 0;
    public static final int PAGE_INDEX_ALL_LANDSCAPES = 1;
    public static final int PAGE_INDEX_NOTIFICATION_FORECAST = 2;
    public static final int PAGE_INDEX_RADAR = 3;
    /**
     * Names of extras that carry sale mode, reminder flag and feature page index.
     */
    public static final String EXTRA_SALE_MODE = "saleMode";
    public static final String EXTRA_IS_REMINDER = "reminder";
    public static final String EXTRA_FEATURE_PAGE_INDEX = "pageIndex";

    private SubscriptionConstants() {
    }
}
