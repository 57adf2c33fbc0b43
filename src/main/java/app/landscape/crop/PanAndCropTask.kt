/*
 * A wizard page where the user arranges the landscape on screen. onResume adds a Horizon Level
 * button, shows instructions, leaves preview for "manifest" mode, enables transforming and
 * subscribes to the controller's pan and transform changes. onEnter removes that button,
 * unsubscribes, disables transforming, switches to preview "info" mode and queues a save of the
 * landscape folder. While the view is transforming, the button and navigation bars are hidden.
 * While it is panning, the message label is hidden.
 */
package app.landscape.crop

import config.AppConfig
import core.Clock
import core.Logger
import scene.Button2
import yo.lib.mp.model.landscape.SaveLandscapeToFolderTask

class PanAndCropTask : WizardPageTask(AppConfig.translate("Pan and Crop")) {
    /**
     * Lazy, so the button is built on first use, when host is already set; checkNotNull throws
     * IllegalStateException if the theme has no button theme.
     */
    private val horizonButton by lazy {
        Button2().apply {
            name = "RsButton"
            init()
            setSkin(checkNotNull(host.window.getStage().getUiManager().getTheme().getButtonTheme()).getSkin())

            getLabel().setText(AppConfig.translate("Horizon Level"))
            onClick.subscribe {
                Logger.log("Horizon page")
                // The page switch is posted to the main thread, so it runs after the click
                // dispatch returns rather than inside it.
                Clock.getMainThread().post {
                    host.showPageWithReturn(host.summaryPage)
                }
            }
        }
    }

    private val editButton by lazy {
        Button2().apply {
            name = "RsButton"
            init()
            setSkin(checkNotNull(host.window.getStage().getUiManager().getTheme().getButtonTheme()).getSkin())

            getLabel().setText(AppConfig.translate("Edit Landscape"))
            onClick.subscribe {
                Logger.log("Edit page")
                Clock.getMainThread().post {
                }
            }
        }
    }

    override fun onEnter() {
        getControls().getButtonBar().removeChild(horizonButton)

        // Function references compare equal, so these remove the listeners added in onResume
        val controller = getLandscapeView().getController()
        controller.panStateChange.unsubscribe(::onPanStateChange)
        controller.transformingChange.unsubscribe(::onLandscapeTransformingChange)
        // Transforming is switched off before preview mode, so the view cannot be moved while the
        // page is in info mode.
        controller.setTransformEnabled(false)

        host.messageLabel.setVisible(false)

        getLandscapeView().setPreviewMode(true)
        getLandscapeView().setMode("info")
        // The save runs later on the main thread, after the mode changes above.
        Clock.getMainThread().post {
            val task = SaveLandscapeToFolderTask(host.landscapePath)
            task.start()
        }
    }

    override fun onExit() {

    }

    override fun onResume() {
        super.onResume()
        getControls().getButtonBar().addChild(horizonButton)
        host.messageLabel.setVisible(true)
        host.messageLabel.getLabel().setText(
            "\n        ${AppConfig.translate("Arrange the landscape on the screen")}\n        ${AppConfig.translate("Zoom with your fingers")}\n        ".trimIndent()
        )
        getLandscapeView().setPreviewMode(false)
        getLandscapeView().setMode("manifest")
        val controller = getLandscapeView().getController()
        controller.setTransformEnabled(true)
        controller.panStateChange.subscribe(::onPanStateChange)
        controller.transformingChange.subscribe(::onLandscapeTransformingChange)

        // Visibility is set from the controller's current state, because the listeners only fire
        // on later changes.
        updateEditButtonVisibility()
        updateControlsVisibility()
    }

    private fun onLandscapeTransformingChange(event: Any?) {
        updateControlsVisibility()
    }

    private fun onPanStateChange(event: Any?) {
        updateEditButtonVisibility()
    }

    private fun updateControlsVisibility() {
        // For example, during a pinch zoom isTransforming is true, so both bars are hidden until
        // it ends.
        getControls().getButtonBar().setVisible(!getLandscapeView().getController().isTransforming())
        getControls().getNavigationBar().setVisible(!getLandscapeView().getController().isTransforming())
    }

    private fun updateEditButtonVisibility() {
        // This toggles the instruction label and not editButton: the label is hidden while panning
        // and shown again when panning stops.
        host.messageLabel.setVisible(!getLandscapeView().getController().isPanning())
    }

}
