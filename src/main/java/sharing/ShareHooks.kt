package sharing

import analytics.Analytics

/** What happens around a share before the share screen opens. */
object ShareHooks {
    @JvmStatic
    fun beforeLandscapeShare() {
        Analytics.logEvent("landscape_share", null)
    }
}
