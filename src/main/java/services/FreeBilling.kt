package services

import billing.BillingService
import yo.lib.mp.model.YoModel

/** Billing of the free edition: the store service (stand-in; it answers unpaid). */
class FreeBilling {
    fun init() {
        YoModel.billingService = BillingService()
    }
}
