/*
 * Shows an offer panel for a subscription through RuStoreIntents. The home panels build the panel,
 * and it is kept until stop dismisses it. The button starts the intent from RuStoreIntents.intent
 * with the main fragment, and showing the panel records the offer.
 */
package app.guide

import android.text.SpannableStringBuilder
import guide.Guide
import panel.OfferPanel
import purchase.RuStoreIntents
import analytics.Analytics
import yo.lib.mp.model.options.GeneralOptions

class RuStoreGuide(controller: AndroidGuideController) : Guide(controller) {
    init {
        isExclusive = true
    }

    private var offerPanel: OfferPanel? = null

    override fun start() {
        val mainFragment = (controller as AndroidGuideController).mainFragment
        val offerPanel = controller.home.panels.createOfferPanel()
        offerPanel.setTitle("Подписка на YoWindow в RuStore заработала")
        offerPanel.setDescription(SpannableStringBuilder().apply {
            append("Без рекламы. Без ограничений.")
        })

        offerPanel.setButtonText("Подписаться")
        offerPanel.setFeature("all_landscapes_available")
        offerPanel.setOnButtonClick {
            val context = mainFragment.requireContext()
            val intent = RuStoreIntents.intent(context, 0)
            mainFragment.startActivity(intent)
        }
        // Logs the seen event and sets GeneralOptions.ruSubscriptionOffered only if the panel is
        // actually visible when the shown callback fires.
        offerPanel.setOnShown {
            if (offerPanel.isVisible) {
                Analytics.logEvent("ru_subscription_offer_seen", null)
                GeneralOptions.ruSubscriptionOffered = true
            }
        }
        offerPanel.show()
        this.offerPanel = offerPanel
    }

    /**
     * Uses the field set in start; does nothing if start never ran.
     */
    override fun stop() {
        offerPanel?.dismiss()
    }
}
