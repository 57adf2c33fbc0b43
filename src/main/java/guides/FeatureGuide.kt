package guides

import android.content.Intent
import android.net.Uri
import config.AppConfig
import gd.GuideController
import guide.Guide
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * A guide that tells of a feature once: a notice with a title, a message and an optional action.
 * The feature is marked seen when the notice shows; the guide finishes when it closes.
 */
abstract class FeatureGuide(controller: GuideController, private var featureId: String) : Guide(controller) {
    @JvmField
    protected val card = Card()

    fun getCard(): Card = card

    fun setFeatureId(value: String) {
        featureId = value
    }

    /** Run when the user picks the notice's action. */
    protected open fun onAction() {}

    override fun launch() {
        val notice = controller.getUi().getNoticeController().createNotice()
        notice.setTitle(card.title)
        notice.setText(listOfNotNull(card.badge, card.message).joinToString("\n"))
        notice.setId(card.image)
        notice.setActionLabel(card.actionLabel)
        notice.setOnDismiss {
            if (notice.isActionSelected()) onAction()
            finish()
        }
        GeneralOptions.markFeatureSeen(featureId)
        YoModel.options.apply()
        notice.show()
    }

    class Card {
        @JvmField
        var title: String? = null
        @JvmField
        var message: String? = null
        @JvmField
        var badge: String? = null
        var image: String? = null
        var actionLabel: String? = null

        fun setTitle(value: String?) { title = value }
        fun setMessage(value: String?) { message = value }
        fun setBadge(value: String?) { badge = value }
    }
}

/** Tells that a landscape [appId] was updated; its action opens the organizer at it. */
class OceanUpdateGuide(controller: GuideController, private val appId: String, image: String) : FeatureGuide(controller, "$appId-update") {
    init {
        card.image = image
        card.actionLabel = AppConfig.translate("Open")
    }

    override fun onAction() {
        window.openLandscapeOrganizer(appId)
    }
}

/** The rain radar button on the main screen. */
class RadarButtonGuide(controller: GuideController) : FeatureGuide(controller, "unlimitedRadar") {
    init {
        card.setTitle(AppConfig.translate("Radar"))
        card.setMessage(AppConfig.translate("Tap the radar button to see where it rains"))
        card.image = "radar_preview"
    }
}

/** Water in photo landscapes. */
class WaterOnPhotoGuide(controller: GuideController) : FeatureGuide(controller, "waterOnPhoto") {
    init {
        card.setTitle(AppConfig.translate("Water on photo"))
        card.setMessage(AppConfig.translate("Water in your photo landscapes comes alive"))
        card.image = "venice_water"
    }
}

/** The landscapes published by Sber; the action opens their page (remote sber_publish_url). */
class SberPublishGuide(controller: GuideController) : FeatureGuide(controller, "sberPublish") {
    init {
        card.setTitle(AppConfig.translate("New landscapes"))
        card.image = "sber_gradient"
        card.actionLabel = AppConfig.translate("Open")
    }

    override fun onAction() {
        val url = YoModel.remoteConfig.getString("sber_publish_url") ?: return
        val context = home.getContext()
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private val home get() = controller.home
}

/** Any landscape can be opened from the organizer; the action opens it. */
class OpenAnyLandscapeGuide(controller: GuideController) : FeatureGuide(controller, "openAnyLandscape") {
    init {
        card.setTitle(AppConfig.translate("Landscapes"))
        card.setMessage(AppConfig.translate("Open any landscape"))
        card.image = "ic_open_any_landscape"
        card.actionLabel = AppConfig.translate("Open")
    }

    override fun launch() {
        GeneralOptions.wasOpenAnyLandscapeSeen = true
        YoModel.options.apply()
        super.launch()
    }

    override fun onAction() {
        window.openLandscapeOrganizer()
    }
}
