package reward

import analytics.Analytics
import yo.lib.mp.model.landscape.LandscapeInfo

/** Reports the rewards the user earned by watching ads. */
object RewardTracker {
    /** A landscape trial was extended for a reward of [rewardType] (1 rewarded video, 3 interstitial). */
    @JvmStatic
    fun onRewardEarned(info: LandscapeInfo, rewardType: Int) {
        info.setRewardedTrial(true)
        Analytics.logEvent("landscape_trial_reward", mapOf("landscape" to info.id, "type" to rewardType))
    }
}
