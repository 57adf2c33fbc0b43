package app.main

import app.testui.TestFragment
import core.Logger
import yo.app.R

/** Debug hooks of the main screen: a test panel and shortcuts into the landscape screens. */
class TestController(private val fragment: MainFragment) {
    private var ready = false

    fun afterAppReady() {
        ready = true
    }

    /** The menu's "test" item: shows or closes the test panel. */
    fun run() = toggle()

    /** Shows the test panel, or closes it when it is shown. */
    fun toggle() {
        val manager = fragment.childFragmentManager
        val current = manager.findFragmentById(R.id.test_fragment_container)
        if (current != null) {
            manager.popBackStack()
            return
        }
        val panel = TestFragment { result -> Logger.log("TestController: test panel closed, $result") }
        manager.beginTransaction().add(R.id.test_fragment_container, panel).addToBackStack("test").commit()
    }

    fun testLandscapeCard() {
        if (!ready) return
        fragment.landscapeCardController.openLandscapeCard(currentLandscapeId() ?: return)
    }

    fun testOpenComment() {
        if (!ready) return
        fragment.landscapeCardController.openLandscapeCard(currentLandscapeId() ?: return, "test")
    }

    fun testLandscapeOrganizerScroll() {
        if (!ready) return
        fragment.win.openLandscapeOrganizer()
    }

    private fun currentLandscapeId(): String? = fragment.getLocationInfo().landscapeId
}
