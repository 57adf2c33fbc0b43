package yo.lib.mp.model

import billing.BillingService
import rs.lib.mp.event.Signal

/**
 * Reads the purchases from the store's billing service. The unlimited subscription and the
 * discount sku count only when the service reports them purchased.
 */
class BillingController(val service: BillingService) {
    /** The billing model built on [service]. */
    val model: IBillingModel = object : IBillingModel {
        private var subscriptionDiscarded = false
        override var isUnlimitedSubscribed: Boolean
            get() = !subscriptionDiscarded && service.isPurchased(UNLIMITED_SKU)
            set(value) {
                subscriptionDiscarded = !value
            }
        private var unlockRevoked = false
        override var isUnlockedForPeople: Boolean
            get() = !unlockRevoked && service.isPurchased(UNLOCK_FOR_PEOPLE_SKU)
            set(value) {
                unlockRevoked = !value
            }
        override val onSubscriptionChange = Signal<Any?>()
        override val hasUserTriedIntroductorySubscription: Boolean
            get() = service.isPurchased(INTRODUCTORY_SKU)
    }

    /** True while the user has not yet bought the discounted year: the discount may be shown. */
    val isDiscountStillGranted: Boolean
        get() = !service.isPurchased(YEAR_DISCOUNT_SKU)

    companion object {
        const val UNLIMITED_SKU = "unlimited"
        const val UNLOCK_FOR_PEOPLE_SKU = "unlock_for_people"
        const val YEAR_DISCOUNT_SKU = "yearly_40_off"
        const val INTRODUCTORY_SKU = "unlimited_introductory"
    }
}
