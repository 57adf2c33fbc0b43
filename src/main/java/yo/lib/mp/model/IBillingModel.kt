package yo.lib.mp.model

import rs.lib.mp.event.Signal

/**
 * What the store's billing says of the user's purchases.
 */
interface IBillingModel {
    /** Set false to discard the subscription (debug menu); a purchase is never granted by setting it. */
    var isUnlimitedSubscribed: Boolean
    /** Set false to revoke a free unlock; a purchase is never granted by setting it. */
    var isUnlockedForPeople: Boolean
    val onSubscriptionChange: Signal<Any?>?

    /** The user has had the introductory (first-period price) subscription before. */
    val hasUserTriedIntroductorySubscription: Boolean
}
