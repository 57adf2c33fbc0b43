/*
 * Declares what a landscape window needs from its host: abstract members each host must supply,
 * and open hooks whose defaults do nothing or return false. The two action objects are built
 * lazily through the protected factory methods, so a subclass's factory runs once, on first read
 * of the property. Loading a landscape photo and fetching a file report back through callbacks
 * instead of return values.
 */
package id

import actions.ExternalActions
import ui.BaseDialog
import photo.PhotoContent
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.window.HomeController

/**
 * What the landscape window asks of its host platform: dialogs, screens, orientation, files and
 * mail. The Android side is yo.app.AppWindow; the defaults here do nothing.
 */
abstract class HomeWindowBase(private val homeController: HomeController) {
    /**
     * The outcome passed to the loadLandscapePhoto callback, together with an untyped payload.
     */
    enum class LoadResult { DONE, CANCELLED, ERROR }

    /**
     * Where fetchFile takes its file from.
     */
    enum class LoadSource { GALLERY, CAMERA, FILE }

    /** The controller of the window this host serves. */
    fun controller(): HomeController = homeController

    /**
     * Made by createExternalActions on first read; openHelp goes through this, so the default help
     * page opens with the subclass's actions.
     */
    val externalActions: ExternalActions by lazy { createExternalActions() }

    /**
     * Made by createSystemActions on first read, then kept.
     */
    val systemActions: BaseDialog by lazy { createSystemActions() }

    protected abstract fun createExternalActions(): ExternalActions

    protected abstract fun createSystemActions(): BaseDialog

    abstract fun canSetLiveWallpaper(): Boolean

    abstract fun askSetHome(locationId: String)

    abstract fun sendEmail(email: String, subject: String, text: String): Boolean

    abstract fun shareMessage(title: String, message: String)

    /**
     * The definition may be null; the result comes only through the callback.
     */
    abstract fun loadLandscapePhoto(landscapeId: String, photo: PhotoContent, definition: PhotoContent?, callback: (LoadResult, Any?) -> Unit)

    abstract fun fetchFile(source: LoadSource, format: PhotoContent.Format, callback: (PhotoContent) -> Unit)

    /**
     * The url, the context and the callback may each be null.
     */
    abstract fun requestLandscape(url: String?, context: Map<*, *>?, callback: ((LandscapeOrganizerResult) -> Unit)?)

    /** Opens the help page in the browser. */
    open fun openHelp() {
        externalActions.openUrl("https://yowindow.com/help")
    }

    open fun unlockOrientation() {}

    open fun setPortraitOrientation() {}

    open fun handleHelpKey(): Boolean = false

    open fun handleBack() {}

    open fun openWeatherSettings() {}

    open fun openWeatherSettingsPage() {}

    open fun openOverflowMenu() {}

    open fun onOverflowOpened() {}

    open fun openTestFragment(callback: (Any?) -> Unit) {}

    open fun onReloadRequested() {}

    open fun showDebugWeatherDialog() {}

    open fun openRadar() {}

    open fun openFiveStarDialog() {}

    open fun openReportWeather() {}

    open fun onSaleRequested() {}

    open fun onRefresh() {}
}
