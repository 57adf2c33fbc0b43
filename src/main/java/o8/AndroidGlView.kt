package o8

import app.ads.TrialHelper
import app.clock2.MainUiSkinBuilder
import app.tablet.AppPhoneScreen
import app.tablet.AppTabletScreenController
import app.tablet.HudView
import app.tablet.TabletScreenController
import core.Clock
import device.DeviceProfile
import landscape.LandscapeSession
import landscape.LandscapeSessionController
import landscape.LandscapeSource
import landscape.LandscapeView2
import main.MainContent
import main.MainModel
import main.MainNavigator
import rs.lib.mp.event.add
import services.AppServices
import yo.lib.gl.AppGlSurface
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** The main model of a window drawn on an Android GL surface view. */
open class AndroidGlView(private val surfaceView: AppGlSurface) : MainModel(MainContent()) {
    fun getSurfaceView(): AppGlSurface = surfaceView

    private val promptScene = app.prompt.PromptScene()

    /** The prompts over the landscape (the ringing alarm's). */
    fun getScene(): app.prompt.PromptScene = promptScene

    /** The stage the surface's renderer draws (made by AppGlSurface.StageFactory). */
    override fun getStage(): AppServices = surfaceView.renderer.stage()

    /**
     * GL thread, after the preload: with the main UI's skins, the phone screen goes into the content with the landscape's
     * view under its HUD, showing the landscape of the window's host; the stage gets that view as
     * its landscape preview, and the HUD's alarm requests reach the stage's UI controller.
     */
    override fun createScreen() {
        val stage = getStage()
        // the main UI's skins and styles for the HUD's controls
        stage.uiManager.skinBuilder = MainUiSkinBuilder(stage.uiManager)
        // a TV shows its own screen: the HUD with the landscape, reload and settings buttons; a tablet its two-column one
        val screen: HudView = if (DeviceProfile.isTv) AppTabletScreenController(this) else if (DeviceProfile.isTablet) TabletScreenController(this) else AppPhoneScreen(this)
        val nest = LandscapeView2(getLandscape().getContext())
        // the nest shows its landscape: it lays it out and attaches it once loaded
        nest.activate(true)
        val session = object : LandscapeSession(nest, nest.context) {
            override fun getView(): LandscapeSource? = null

            override fun prepareView() {}
        }
        val sessionController = LandscapeSessionController(session)
        screen.sessionController = sessionController
        sessionController.getCommands().onCommand.add { c: String -> if (c == LandscapeSessionController.OPEN_LOCATION) getNavigator().openLocationSearch() }
        screen.addChildAt(nest, 0)
        stage.setLandscapePreview(nest)
        getNavigator().onOpenRequest.add { id: String -> if (id == MainNavigator.ALARM_CLOCK) stage.getUiController().alarmClick() }
        getContent().addChild(screen)
        getContent().refresh()
        // The landscape plays while the window plays and no pause is held on the content.
        val pauseCounter = getContent().getPauseCounter()
        val updatePlay = { nest.setPlay(getWindowModel().isPlay() && !pauseCounter.isPaused()) }
        getWindowModel().onPlayChange.add { updatePlay() }
        pauseCounter.onChange.add { updatePlay() }
        updatePlay()
        // The landscape the window's host holds is loaded into the nest, now and at each switch.
        val host = getContent().getLandscapeHost()
        host.onLandscapeChange.add { sessionController.updateLandscape(host.getLandscape().id, false) }
        sessionController.updateLandscape(host.getLandscape().id, false)
        // A trial landscape shown to a free user (Full Version has them all) is told to the host on
        // the main thread, its trial days counted: its trial dialogs.
        host.onLandscapeChange.add {
            val id = host.getLandscape().id
            Clock.getMainThread().post {
                val info = LandscapeInfoCollection.getOrNull(id)
                if (info == null || !YoModel.licenseManager.isFree()) return@post
                if (info.trialDaysCounter != 0 || info.isRewardedTrial()) stage.getUiController().selectLandscape(id, TrialHelper.countTrialDays(info))
            }
        }
    }

    /** Frees the surface and its renderer. */
    fun dispose() {
        surfaceView.dispose()
    }
}
