/*
 * Builds a notice from the title, landscape id and selection flag set beforehand, keeps it until
 * it closes, then may open the organizer at that landscape and finishes the guide.
 */
package guide

import config.AppConfig
import gd.GuideController
import ui.Notice
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * A notice about landscapes: with a selection, its action opens the landscape organizer at that
 * landscape. Finishes when the notice closes.
 */
class NoticeGuide(controller: GuideController) : Guide(controller) {
    private var title: String? = null
    private var landscapeId: String? = null
    private var hasSelection = false
    private var notice: Notice? = null

    fun setTitle(value: String?) { title = value }
    fun setLandscapeId(value: String?) { landscapeId = value }
    fun setHasSelection(value: Boolean) { hasSelection = value }

    override fun launch() {
        val id = landscapeId
        val info = id?.let { LandscapeInfoCollection.getOrNull(it) }
        // The text is the translated manifest name; it stays unset when the id is null, unknown to
        // LandscapeInfoCollection or has no manifest.
        val name = info?.takeIf { it.hasManifest }?.manifest?.name
        val notice = controller.getUi().getNoticeController().createNotice()
        notice.setTitle(title)
        if (name != null) notice.setText(AppConfig.translate(name))
        if (hasSelection && id != null) notice.setActionLabel(AppConfig.translate("Open"))
        notice.setOnDismiss {
            // Cleared first so a later doDispose does not dispose the closed notice again.
            this.notice = null
            if (notice.isActionSelected() && id != null) window.openLandscapeOrganizer(id)
            finish()
        }
        this.notice = notice
        notice.show()
    }

    override fun doDispose() {
        notice?.dispose()
        notice = null
    }
}
