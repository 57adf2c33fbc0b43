package yo.lib.mp.model

import rs.lib.mp.event.Signal

/**
 * What the store's billing says of the user's purchases.
 */
interface IBillingModel {
    val isUnlimitedSubscribed: Boolean
    val isUnlockedForPeople: Boolean
    val onSubscriptionChange: Signal<Any?>?
}
