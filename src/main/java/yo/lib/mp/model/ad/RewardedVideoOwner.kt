package yo.lib.mp.model.ad

import rs.lib.mp.event.Signal

/**
 * Holds the rewarded video ad of one unit (watching it unlocks a landscape trial); onLoadFinish
 * tells that a load ended, loaded or not. Without an ad SDK (no advertising) nothing loads.
 */
class RewardedVideoOwner(val id: String) {
    val onLoadFinish = Signal<Any?>()
    private var loaded = false

    fun isLoaded(): Boolean = loaded

    fun load() {
        loaded = false
        if (YoAdvertisingAccess.getAdvertising() == null) onLoadFinish.dispatch(null)
    }
}
