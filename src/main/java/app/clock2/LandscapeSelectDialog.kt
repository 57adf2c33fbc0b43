package app.clock2

import ui.LayoutContainer
import app.tablet.HudView
import layout.ColumnLayout
import layout.ContainerLayout
import layout.LayoutBase
import core.Clock
import config.AppConfig
import rs.lib.mp.event.EventListener
import scene.Button2
import scene.CachedLayoutObject
import scene.text
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Overlay shown while landscape settings are active; Select keeps the previewed landscape for the
 * current location, Cancel restores the saved one.
 */
class LandscapeSelectDialog(private val screen: HudView): LayoutContainer(createLayout(screen)) {
    private val selectListener = EventListener<Any?> {
        // Captured on the caller's thread before hopping to the main thread, so the id reflects
        // what was on screen when Select was clicked.
        val landscapeId = screen.currentLandscape.manifest.id
        val location = screen.view.model.location
        // A location without an id cannot hold a landscape choice; fails fast instead of saving
        // under null.
        val locationId = checkNotNull(location.id)
        val applyToAll = screen.landscapeSettings.applyToAll && location.isMainGeoLocation()
        Clock.getMainThread().runLater {
            // The dialog may be disposed before this queued task runs; touching it afterwards
            // would act on a dead view.
            if (isDisposed) return@runLater
            val locationManager = location.locationManager
            val info = LocationInfoCollection.get(locationManager.resolveCityId(locationId))
            val savedLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
            // Writes and invalidates only when the choice differs, avoiding a needless location
            // manager apply.
            if (applyToAll || savedLandscapeId != landscapeId) {
                if (applyToAll) {
                    // Everywhere I go: the city points to "#global" and the geo location keeps the landscape
                    info.landscapeId = "#global"
                    locationManager.geoLocationInfo.landscape = landscapeId
                } else {
                    info.landscapeId = landscapeId
                }
                info.apply()

                locationManager.invalidate()
                locationManager.apply()
            }
            // Visibility and settings state are changed back on the screen's thread, after the
            // save has finished.
            screen.threadController.runLater {
                if (isDisposed) return@runLater
                screen.landscapeSettings.active = false
                updateVisibility()
            }
        }
    }
    private val cancelListener = EventListener<Any?> {
        val sessionController = screen.sessionController
        val locationId = checkNotNull(sessionController.selectedLocation.location.id)
        Clock.getMainThread().runLater {
            if (isDisposed) return@runLater
            // Saved landscape is read on the main thread; the preview is then reverted to it on
            // the dialog's thread with the second argument false.
            val id = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
            threadController.runLater {
                if (isDisposed) return@runLater
                sessionController.updateLandscape(id, false)
                screen.landscapeSettings.active = false
                updateVisibility()
            }
        }
    }

    private lateinit var selectButton: Button2
    private lateinit var cancelButton: Button2

    /** Where the remote's focus was before the dialog showed. */
    private var focusBefore: CachedLayoutObject? = null

    private val visibilityListener = EventListener<Any?> {
        updateVisibility()
    }

    init {
        val titleButton = Button2().apply {
            isInteractive = false
            initialize()
            text = AppConfig.getString("Landscape") + " - " + AppConfig.getString("Preview")
            validate()
        }
        addChild(titleButton)

        val scale = screen.requireStage().style.scale
        val buttonRow = LayoutContainer(
            ContainerLayout().apply {
                padding = 20 * scale
                spacing = 2f
            }
        ).also { addChild(it) }

        val select = Button2().apply {
            initialize()
            text = AppConfig.getString("Select")
        }.also { it -> buttonRow.addChild(it) }
        select.onClick.addListener(selectListener)
        selectButton = select

        val cancel = Button2().apply {
            initialize()
            text = AppConfig.getString("Cancel")
        }.also { it -> buttonRow.addChild(it) }
        cancel.onClick.addListener(cancelListener)
        cancelButton = cancel

        buttonRow.validate()

        // Removed in doDispose; without that the model would keep calling into a disposed dialog.
        screen.landscapeController.model.stateEvents.addListener(visibilityListener)
    }

    companion object {
        private fun createLayout(screen: HudView): LayoutBase {
            val scale = screen.requireStage().style.scale
            val layout = ColumnLayout()
            layout.padding = 20 * scale
            layout.spacing = 5f
            return layout
        }
    }

    override fun doDispose() {
        screen.landscapeController.model.stateEvents.removeListener(visibilityListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Visibility is set on attach, since the state event may have fired while the dialog was
        // off stage.
        updateVisibility()
    }

    private fun updateVisibility() {
        val shown = visible
        visible = screen.landscapeSettings.active
        // the remote's DPAD reaches Select and Cancel while shown; where it moves the focus, Select takes it,
        // and when it hides, the focus goes back where it was before
        if (!visible && (selectButton.isFocused || cancelButton.isFocused)) focusBefore?.isFocused = true
        selectButton.setFocusable(visible)
        cancelButton.setFocusable(visible)
        val focused = stage?.cleaner?.navigator?.getFocused()
        if (visible && !shown && focused != null) focusBefore = focused
        if (visible && focused != null) selectButton.isFocused = true
        // the buttons took their skin's size on the stage, after the row was first laid out
        invalidateChildren()
        validate()
    }
}
