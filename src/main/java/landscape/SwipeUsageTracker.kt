/*
 * When run, logs the screen_swipe_2_hours analytics event and stamps GeneralOptions with the time,
 * at most once per 86,400,000 ms. The scroll controller posts it after a swipe of over two hours.
 */
package landscape

import time.TimeUtils
import analytics.Analytics
import yo.lib.mp.model.options.GeneralOptions

internal object SwipeUsageTracker : () -> Unit {
    override fun invoke() {
        val now = TimeUtils.now()
        // Reports at most once per day
        if (now - GeneralOptions.screenSwipeLastUseTimestamp > 24 * 60 * 60 * 1000) {
            Analytics.logEvent("screen_swipe_2_hours", null)
            GeneralOptions.screenSwipeLastUseTimestamp = now
        }
    }
}
