package yo.lib.mp.model.ad

import rs.lib.mp.event.Signal

/**
 * Holds the rewarded video ad of one unit (watching it unlocks a landscape trial); onLoadFinish
 * tells that a load ended, loaded or not. Without an ad SDK (no advertising) nothing loads.
 */
class RewardedVideoOwner(val id: String) {
    val onLoadFinish = Signal<Any?>()
    val onAdLoaded = Signal<Any?>()
    val onAdLoadError = Signal<Any?>()
    val onRewarded = Signal<Any?>()
    val onAdClosed = Signal<Any?>()
    private var loaded = false
    private var rewarded = false

    fun isLoaded(): Boolean = loaded

    /** Nothing loads in the background: a load ends at once. */
    fun isLoading(): Boolean = false

    /** Whether the last video shown was watched to its reward. */
    fun isRewarded(): Boolean = rewarded

    fun load() {
        loaded = false
        if (YoAdvertisingAccess.getAdvertising() == null) {
            onLoadFinish.dispatch(null)
            onAdLoadError.dispatch(null)
        }
    }

    /** No video plays without an ad SDK: nothing to pause or resume. */
    fun pause() {}

    fun resume() {}

    /** Lets go of the video and the listeners. */
    fun dispose() {
        loaded = false
        listOf(onLoadFinish, onAdLoaded, onAdLoadError, onRewarded, onAdClosed).forEach { it.clear() }
    }
}
