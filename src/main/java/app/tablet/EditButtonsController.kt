/*
 * Shows a "Restore view" button and a "Save" button in a container that slides horizontally
 * between a shown x and a hidden x. Edit mode is worked out again in updateVisibility whenever the
 * scroll controller's pan state changes or a button's state becomes 1. Each switch of mode adds or
 * removes the landscape listeners and tweens the container toward the matching offset. The
 * layout(y) call keeps both offsets up to date. The button actions restore or save the transform
 * and then reset the scroll controller, which in turn leads back into updateVisibility.
 */
package app.tablet

import animation.interpolation.Animation2
import animation.interpolation.FloatTween
import services.AppServices
import ui.LayoutContainer
import landscape.LandscapeScrollController
import landscape.LandscapeView
import landscape.LandscapeView2
import layout.ContainerLayout
import config.AppConfig
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.PixiStage as Stage
import rs.lib.mp.thread.ThreadController
import scene.Button2
import tween.TweenFactory
import yo.lib.mp.model.landscape.LandscapeTransform
import kotlin.math.min

class EditButtonsController(private val screen: HudView) {
    /**
     * The cached edit mode; it is written only in updateVisibility, and the tween listener reads
     * it.
     */
    private var editMode = false
    /**
     * The x used while in edit mode; portraitOffset is the x used otherwise.
     */
    private var landscapeOffset = 0
    private var portraitOffset = 0
    private var tween: FloatTween? = null
    /**
     * This is true only while requestVisibilityUpdate runs; it makes updateVisibility set
     * visibility directly instead of tweening.
     */
    private var pendingVisibilityUpdate = false
    private val container: LayoutContainer
    private val undoButton: Button2
    private val saveButton: Button2
    /**
     * It starts as NaN so the first tweenContainerX call always goes ahead, because NaN compares
     * unequal to every value.
     */
    private var containerX = Float.NaN
    private var tweenListener: Animation2.AnimationListener

    init {
        val uiManager = getStage().getUiManager()
        val theme = uiManager.getTheme()
        val density = uiManager.getDensity()
        AppConfig.localeChanged.add(::onLocaleChange)
        editorModel.panStateChanged.add(::onPanStateChange)
        val layout = ContainerLayout()
        layout.setGap(4 * density)
        container = LayoutContainer(layout)
        val undoButton = Button2()
        this.undoButton = undoButton
        undoButton.interactive = true
        undoButton.initialize()
        undoButton.getLabel().setFontStyle(theme.getFontStyle())
        undoButton.setSkin(screen.getHudReadConflict())
        val undoIconName = AppServices.Companion.get().getIconAtlas().getTexture("undo")
        undoButton.setIconAlign(0)
        undoButton.setIconGap(2 * density)
        undoButton.setIcon(undoIconName)
        undoButton.action.add(::onRestoreAction)
        undoButton.stateChanged.add(::onButtonStateChange)
        undoButton.getLabel().setText(AppConfig.translate("Restore view"))
        container.addChild(this.undoButton)
        val saveButton = Button2()
        this.saveButton = saveButton
        saveButton.interactive = true
        saveButton.name = "action-button"
        saveButton.initialize()
        saveButton.getLabel().setFontStyle(theme.getFontStyle())
        saveButton.setSkin(screen.getHudReadConflict())
        saveButton.setIconAlign(0)
        saveButton.setIconGap(2 * density)
        saveButton.action.add(::onSaveAction)
        saveButton.stateChanged.add(::onButtonStateChange)
        saveButton.getLabel().setText(AppConfig.translate("Save"))
        container.addChild(this.saveButton)
        updateVisibility()
        // The container is made visible when a slide starts, and visibility is set to the edit
        // mode when the slide ends, so it ends up hidden after sliding out.
        tweenListener = object : Animation2.AnimationListener {
            override fun onAnimationCancel(animation: Animation2) {
            }

            override fun onAnimationEnd(animation: Animation2) {
                getContainer().setVisible(isEditMode())
            }

            override fun onAnimationRepeat(animation: Animation2) {
            }

            override fun onAnimationStart(animation: Animation2) {
                getContainer().setVisible(true)
            }
        }
    }

    private fun updateVisibility() {
        // Any open overlay forces edit mode off, whatever the pan, scale or button states are.
        val editMode = (editorModel.isPanned()
                || editorModel.isScaled()
                || undoButton.getState() == 2
                || saveButton.getState() == 2) && screen.getOverlayCount() == 0
        // Because of this early return, listeners are added or removed and the container moves
        // only when the mode actually flips.
        if (this.editMode == editMode) {
            return
        }
        this.editMode = editMode
        screen.invalidate()
        val landscape = screen.getLandscapeController().getView()
        if (editMode) {
            landscape.landscapeChanged.add(::onLandscapeSwitch)
            landscape.getViewTypeChanged().add(::onEditModeChange)
        } else {
            landscape.landscapeChanged.remove(::onLandscapeSwitch)
            landscape.getViewTypeChanged().remove(::onEditModeChange)
        }
        // The Save button is hidden while the view type is "manifest", and it is checked only when
        // the mode flips.
        saveButton.setVisible(landscape.getViewType() != "manifest")
        if (pendingVisibilityUpdate) {
            pendingVisibilityUpdate = false
            container.setVisible(editMode)
            return
        }
        if (editMode) {
            // While the container has no parent, entering edit mode leaves x where it is.
            if (container.parent != null) {
                tweenContainerX(landscapeOffset.toFloat())
            }
        } else {
            tweenContainerX(portraitOffset.toFloat())
        }
    }

    private fun refreshButtonLabels() {
        undoButton.getLabel().setText(AppConfig.translate("Restore view"))
        undoButton.validate()
        saveButton.getLabel().setText(AppConfig.translate("Save"))
        saveButton.validate()
    }

    private fun getStage(): Stage {
        // the screen's stage, which its nest shares; the nest gets it only after the screen's content is made
        return screen.requireStage()
    }

    private fun getThreadController(): ThreadController {
        return screenController.getThreadController()
    }

    private fun onButtonStateChange(e: Button2) {
        // Only a change to state 1 re-evaluates edit mode; other state changes are ignored here.
        if (e.getState() == 1) {
            updateVisibility()
        }
    }

    private fun onEditModeChange(e: Event) {
        editorModel.reset()
    }

    private fun onLandscapeSwitch(e: Event) {
        editorModel.reset()
    }

    private fun onLocaleChange(e: Event) {
        // The label refresh is queued on the thread controller rather than run inside the locale
        // event; validate then re-measures each button.
        getThreadController().post {
            refreshButtonLabels()
        }
    }

    private fun onPanStateChange(value: Any?) {
        updateVisibility()
    }

    private fun onRestoreAction(e: Event) {
        val model = editorSession.requireModel()
        val landscapeIndex = editorSession.requireStage().getOrientation()
        var transform = model.defaultTransform
        // For "manifest", the scale fits the content inside the screen and the pan is zeroed. For
        // example, a width of 1000 over a content width of 2000 gives 0.5, and a height of 600
        // over a content height of 800 gives 0.75, so the min is 0.5.
        if (screenController.getViewType() == "manifest") {
            transform = LandscapeTransform()
            transform.scale = min(
                    screenController.getWidth() / editorSession.requireModel().getContentWidth(),
                    screenController.getHeight() / editorSession.requireModel().getContentHeight())
            transform.pan.x = 0f
            transform.pan.y = 0f
        } else if (screenController.getViewType() == "none") {
            // For "none", the saved transform of the current orientation is used, falling back to
            // the model default when that is null.
            transform = editorSession.getLandscapeManifest().getOrientationInfo(landscapeIndex).transform ?: model.defaultTransform
        }
        if (transform != null) {
            // The view type is read again when the animation finishes, so the commit follows the
            // type at that moment.
            model.animateToTransform(transform) {
                if (screenController.getViewType() == "info") {
                    screenController.commitInfoTransform(landscapeIndex, null)
                }
                if (screenController.getViewType() == "manifest") {
                    screenController.commitManifestTransform(landscapeIndex, transform)
                }
            }
        }
        // The reset runs at once, not after the animation ends.
        editorModel.reset()
    }

    private fun onSaveAction(e: Event) {
        Logger.log("save")
        screenController.save()
        editorModel.reset()
    }

    private fun tweenContainerX(x: Float) {
        // Asking for the current target again does nothing, so repeated layout calls don't restart
        // the tween.
        if (containerX == x) return
        containerX = x
        val tween = tween
        // The first call only creates the tween and sets x directly, so the container jumps
        // without animating.
        if (tween == null) {
            this.tween = TweenFactory.create(container).also {
                it.setDuration(500)
                container.setX(x)
                it.addListener(tweenListener)
            }
        } else {
            // Later calls retarget the tween, cancelling a running slide before starting from the
            // current position.
            tween.setTarget(x)
            if (tween.isRunning()) {
                tween.cancel()
            }
            tween.start()
        }
    }

    val editorSession: LandscapeView
        get() {
            return screenController.getEditorSession()
        }

    val screenController: LandscapeView2
        get() = screen.getLandscapeNest()

    private val editorModel: LandscapeScrollController
        get() = screenController.getScrollController()

    fun getContainer(): LayoutContainer {
        return container
    }

    /** The buttons' container, as the screen places it. */
    fun getView(): LayoutContainer = container

    /**
     * Puts the buttons at [y], at the start edge in edit mode and out past it otherwise.
     */
    fun layout(y: Float) {
        // The container is validated first so that getWidth reflects the current labels.
        container.validate()
        container.setY(y)
        setLandscapeOffset(screen.sidePadding.toInt())
        // The hidden x puts the container fully past the start edge. For example, a width of 200
        // and padding of 16 give -216.
        setPortraitOffset(-(container.getWidth() + screen.sidePadding).toInt())
    }

    /**
     * It disposes by detaching every listener and ending the tween.
     */
    fun dispose() = registerListeners()

    /** The buttons are slid in (edit mode). */
    fun isShown(): Boolean = editMode

    fun setTargetX(value: Int) = setLandscapeOffset(value)

    fun setHiddenX(value: Int) = setPortraitOffset(value)

    fun isEditMode(): Boolean {
        return editMode
    }

    /**
     * The flag makes a mode change apply visibility at once, with no slide.
     */
    fun requestVisibilityUpdate() {
        pendingVisibilityUpdate = true
        updateVisibility()
        // The flag is cleared again here because updateVisibility clears it only when the mode
        // changes; on its early return the flag would stay set.
        pendingVisibilityUpdate = false
    }

    fun setLandscapeOffset(value: Int) {
        if (landscapeOffset == value) return
        landscapeOffset = value
        // A new shown x moves the container only while in edit mode; otherwise it is just stored
        // for the next switch.
        if (editMode) tweenContainerX(value.toFloat())
    }

    fun setPortraitOffset(value: Int) {
        if (portraitOffset == value) return
        portraitOffset = value
        // Likewise, a new hidden x moves the container only while out of edit mode.
        if (!editMode) tweenContainerX(value.toFloat())
    }

    // Detaches every listener added by this controller and stops the tween.
    fun registerListeners() {
        undoButton.action.remove(::onRestoreAction)
        undoButton.stateChanged.remove(::onButtonStateChange)
        saveButton.action.remove(::onSaveAction)
        saveButton.stateChanged.remove(::onButtonStateChange)
        AppConfig.localeChanged.remove(::onLocaleChange)
        editorModel.panStateChanged.remove(::onPanStateChange)
        // The landscape listeners are present only after edit mode was entered, so each removal is
        // guarded by a has check.
        if (screenController.landscapeChanged.has(::onLandscapeSwitch)) {
            screenController.landscapeChanged.remove(::onLandscapeSwitch)
        }
        if (screenController.getViewTypeChanged().has(::onEditModeChange)) {
            screenController.getViewTypeChanged().remove(::onEditModeChange)
        }
        // Ending the tween stops any slide still in progress.
        tween?.end()
    }

    companion object
}
