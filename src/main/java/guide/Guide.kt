package guide

import gd.GuideController
import guides.LandscapeAction

/**
 * A guide shown on the main screen: the controller starts it, launch() shows it and finish()
 * (or complete()) ends it. At most one guide runs at a time.
 */
abstract class Guide(val controller: GuideController) : LandscapeAction(controller) {
    /** Started at once by its owner rather than queued behind the current guide. */
    var instant = false
    /** Nothing else (splash, other guides) is shown while it runs. */
    var isExclusive = false
    var isModal = false
    /** Shown even where its usual conditions don't hold. */
    var isForced = false
    /** Started by the debug test runner. */
    var isTestRun = false
    val log = StringBuilder()

    val myHost: GuideController
        get() = controller

    override fun doStart() {
        log.append("start\n")
        launch()
    }

    protected open fun launch() {}
}
