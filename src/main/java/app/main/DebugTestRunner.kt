/*
 * Debug helpers that drive the home screen: forcing the landscape wizard into gallery mode,
 * starting the new-landscapes guide as a test run, and opening landscapes by id, by link or with a
 * scroll target. runTests and runBillingTest act only when DebugFlags.isEnabled, though runTests
 * logs its finished message either way. The guide and landscape methods run unconditionally.
 */
package app.main

import app.guide.AndroidGuideController
import app.guide.NewLandscapesGuide
import core.DebugFlags
import core.Logger
import yo.lib.mp.model.YoModel
import yo.window.HomeController
import app.landscape.crop.LandscapeWizard

class DebugTestRunner(private val fragment: MainFragment) {
    /**
     * Read through on every access, so it follows the fragment's current win.
     */
    private val controller: HomeController
        get() = fragment.win

    private fun ensureGalleryMode() {
        val wizard = controller.editLandscapeController
        // Starting only when the wizard is not already running keeps repeated calls from
        // restarting it.
        if (!wizard.isRunning) {
            wizard.startWizard(LandscapeWizard.Mode.GALLERY)
        }
    }

    private fun requireBillingService() {
        YoModel.requireBillingController().service
        throw NullPointerException()
    }

    fun reset() {
    }

    fun runTests() {
        if (DebugFlags.isEnabled) {
            ensureGalleryMode()
            controller.glThreadController.post(EmptyAction);
        }

        Logger.i("TestController", "test: finished!")
    }

    fun runBillingTest() {
        if (!DebugFlags.isEnabled) return

        requireBillingService()

    }


    /** Not gated by DebugFlags. */
    fun startGuide() {
        // The cast throws ClassCastException if the guide controller is another type.
        val loader = controller.getGuideController() as AndroidGuideController
        val guide = NewLandscapesGuide(loader)
        guide.isTestRun = true
        guide.setShowWelcomeDialog(true)
        guide.setHasNewItems(true)
        loader.start(guide)
    }

    fun openOceanLandscape() {
        val landscapeController = fragment.landscapeCardController
        landscapeController.openLandscape("com.yowindow.ocean", null)
    }

    fun openLandscapeLink() {
        val landscapeController = fragment.landscapeCardController
        val rootDomain = YoModel.rootDomain
        val url =
            ("http://landscape." + rootDomain + "/l/634"
                    + "#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923")
        landscapeController.openLandscapeUrl(url)
    }

    fun openScrollToLandscape() {
        val rootDomain = YoModel.rootDomain
        val url = "http://landscape." + rootDomain + "/l/2866"
        // The same url is both handled and named as the scroll target, with scrolling to the
        // middle requested.
        val intentArguments = hashMapOf<String, Any?>(
            "extra_scroll_to_landscape" to url,
            "extra_scroll_to_middle" to true
        )
        fragment.onBeforeNativeWindowOpen()
        controller.handleUrl(url, intentArguments)
    }

    /** Debug menu: the new landscapes guide, as a test run. */
    fun showNewLandscapesGuide() = startGuide()

    /** Debug menu's "Test 2": the test run. */
    fun runTest2() = runTests()
}
