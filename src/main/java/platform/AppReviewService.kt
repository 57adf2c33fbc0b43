package platform

import android.app.Activity
import yo.lib.mp.model.YoModelHelper

/**
 * Asks the user to rate the app. The in-app review flow of Play services is not available here,
 * so the store's rate page opens instead.
 */
class AppReviewService {
    fun requestReview(activity: Activity) {
        YoModelHelper.openStoreRatePage(activity)
    }
}
