package guides

import app.guide.AndroidGuideController
import config.AppConfig

/** Offers to make a landscape of the user's own photo: opens the organizer at its gallery and camera buttons. */
class PhotoLandscapeGuide(host: AndroidGuideController) : DialogGuide(host) {
    override val title: String = AppConfig.translate("Create a landscape from your photo")
    override val message: String = AppConfig.translate("Take a photo or pick one from the gallery, and the weather will come alive in it.")
    override val acceptLabel: String = AppConfig.translate("Try")

    override fun onAccept() {
        window.openLandscapeOrganizer(null, mapOf("extra_gallery_and_camera_buttons_discovery" to true))
    }
}
