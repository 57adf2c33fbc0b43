package app.main

import core.Logger
import purchase.PurchaseNavigator
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel

/**
 * The free edition's subscription on the main screen: keeps the licence in step with the store's
 * purchases and opens the purchase screen.
 */
class SubscriptionController(private val fragment: MainFragment) {
    private var started = false

    private val subscriptionListener = EventListener<Any?> { update(false) }

    fun start() {
        started = true
        YoModel.billingModel.onSubscriptionChange?.add(subscriptionListener)
        update(false)
    }

    /** Reads the purchases again; [force] also when nothing is known to have changed. */
    fun update(force: Boolean) {
        if (!started) return
        Logger.info("SubscriptionController.update(), force=$force")
        YoModel.licenseManager.updateUnlimited()
    }

    /** Opens the purchase screen on the page for [source]; the answer comes back as [requestCode]. */
    fun open(source: Int, requestCode: Int) {
        PurchaseNavigator.openPurchase(fragment.requireActivity(), source, requestCode)
    }

    fun dispose() {
        if (!started) return
        started = false
        YoModel.billingModel.onSubscriptionChange?.remove(subscriptionListener)
    }
}
