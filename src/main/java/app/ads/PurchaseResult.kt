package app.ads

class PurchaseResult(
    val value: Int //1 - rewarded video watched, 2 - rewarded video closed without reward, 3 - interstitial watched, 4 - no ad available
) {
    /**
     * Only 1 (rewarded video watched) and 3 (interstitial watched) grant the reward; 2 and 4 do
     * not.
     */
    fun isRewardable(): Boolean {
        return value == 1 || value == 3
    }

    companion object {
        const val rewarded_video_watched = 1
        const val rewarded_video_not_watched = 2
        const val rewarded_interstitial_watched = 3
        const val error = 4
    }

    /** The same as value. */
    val status: Int
        get() = value

    /** The same as value. */
    val code: Int
        get() = value

    /** How the reward was earned (1 rewarded video, 3 interstitial). */
    val rewardType: Int
        get() = value
}
