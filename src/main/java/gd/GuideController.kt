package gd

import app.debug.HostFragmentBase
import core.Logger
import guide.Guide
import guides.LandscapeAction
import rs.lib.mp.event.EventListener
import ui.NoticeController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import yo.window.HomeController

/**
 * Runs the window's guides and guide-like tasks, one at a time. At launch startDefaultGuide picks
 * at most one guide: a startup guide, else a launch guide, else the permission and tutorial chain.
 */
abstract class GuideController(val win: HomeController) {
    private var currentGuide: Guide? = null
    private var activeTask: LandscapeAction? = null
    private var isDisposed = false
    private val ui = GuideUi(NoticeController { home.getContext() })

    val window: HomeController
        get() = win

    /** The Android window hosting the guides. */
    val home: HostFragmentBase
        get() = win as HostFragmentBase

    private val taskFinishListener = EventListener<Any?> { value ->
        if (activeTask === value) activeTask = null
        if (currentGuide === value) currentGuide = null
    }

    fun getUi(): GuideUi = ui

    fun getCurrentGuide(): Guide? = currentGuide

    fun setCurrentGuide(guide: Guide?) {
        currentGuide = guide
    }

    fun getActiveTask(): LandscapeAction? = activeTask

    fun startGuide(guide: Guide) {
        if (isDisposed) return
        Logger.log("GuideController.startGuide(), guide=$guide")
        currentGuide = guide
        startTask(guide)
    }

    fun start(guide: Guide) = startGuide(guide)

    fun startTask(task: LandscapeAction) {
        if (isDisposed) return
        activeTask = task
        task.onFinish.addListener(taskFinishListener)
        task.start()
    }

    /** Shows one guide a launch; none when a startup or launch guide was not due. */
    fun startDefaultGuide() {
        if (isDisposed || currentGuide != null) return
        if (tryShowStartupGuide()) return
        if (tryShowLaunchGuide()) return
        checkGuides()
    }

    open fun tryShowStartupGuide(): Boolean = false

    open fun tryShowLaunchGuide(): Boolean = false

    open fun tryNotificationPermissionGuide(): Boolean = false

    open fun checkGuides() {
        if (tryNotificationPermissionGuide()) return
        onGuidesDone()
    }

    /** The inspector tutorial: the inspector is shown and the tutorial counts as done. */
    fun showTutorialGuide() {
        UiOptions.Hud.inspector.isVisible = true
        GeneralOptions.isTutorialInspectorComplete = true
        YoModel.options.apply()
        onGuidesDone()
    }

    protected open fun onGuidesDone() {
        Logger.log("GuideController.onGuidesDone()")
    }

    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        val task = activeTask
        activeTask = null
        currentGuide = null
        if (task != null) {
            task.onFinish.removeListener(taskFinishListener)
            task.cancel()
            task.dispose()
        }
    }

    class GuideUi(private val notices: NoticeController) {
        fun getNoticeController(): NoticeController = notices
    }
}
