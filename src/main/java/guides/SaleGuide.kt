package guides

import app.guide.AndroidGuideController
import app.support.IntentFactory
import config.AppConfig

/** Announces the sale of the full version and opens its offer in sale mode. */
class SaleGuide(host: AndroidGuideController) : DialogGuide(host) {
    override val title: String = AppConfig.translate("Sale")
    override val message: String = AppConfig.translate("Full version is on sale now")
    override val acceptLabel: String = AppConfig.translate("Buy")

    override fun onAccept() {
        val activity = (controller as AndroidGuideController).getMainFragment().requireActivity()
        activity.startActivity(IntentFactory.createFullVersionOfferIntent(activity, 0, true, false))
    }
}
