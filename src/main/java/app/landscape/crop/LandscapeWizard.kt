package app.landscape.crop

import app.landscape.photo.PhotoLandscape
import app.landscape.photo.PhotoLandscapeView
import rs.lib.mp.event.Event

class LandscapeWizard {
    private val isRunning: Boolean
        get() {
            TODO()
        }

    private val landscapeScreen: LandscapeScreen
        get() {
            TODO()
        }

    /**
     * This wrapper and the others below forward events or page results to the wizard's private
     * handlers.
     */
    private class PageDoneCallback(wizard_: LandscapeWizard) : (Any?) -> Unit {
        val wizard = wizard_

        override fun invoke(it: Any?) {
            wizard.onPageDone(it)
        }
    }

    /**
     * Behaves the same as PageDoneCallback.
     */
    private class PageDoneCallbackAlt(wizard_: LandscapeWizard) : (Any?) -> Unit {
        val wizard = wizard_

        override fun invoke(it: Any?) {
            wizard.onPageDone(it)
        }
    }

    /**
     * Each factory returns a new instance on every call.
     */
    private object StateFactory : () -> PanAndCropTask {
        override fun invoke(): PanAndCropTask {
            return PanAndCropTask()
        }
    }

    private object ThumbStateFactory : () -> PreviewScreen {
        override fun invoke(): PreviewScreen {
            return PreviewScreen()
        }
    }

    private object GroupFactory : () -> SkyCutoutTask {
        override fun invoke(): SkyCutoutTask {
            return SkyCutoutTask()
        }
    }

    private class NextButtonHandler(wizard_: LandscapeWizard) : (Event) -> Unit {
        val wizard = wizard_

        override fun invoke(it: Event) {
            wizard.onNextButtonAction(it)
        }
    }

    private class AfterScreenLayoutHandler(wizard_: LandscapeWizard) : (Event) -> Unit {
        val wizard = wizard_

        override fun invoke(it: Event) {
            wizard.onAfterScreenLayout(it)
        }
    }

    // waits for a running photo load of a photo landscape before passing the callback on
    private class PhotoLoadWaiter(wizard_: LandscapeWizard, callback_: () -> Unit) : (Event) -> Unit {
        val wizard = wizard_
        val callback = callback_

        override fun invoke(it: Event) {
            // The callback is dropped if the wizard is no longer running. When the landscape is
            // not a photo landscape, its view is not a PhotoLandscapeView, or no load is pending,
            // the callback runs after the next layout request.
            if (!wizard.isRunning) return
            val landscape = wizard.landscapeScreen.currentLandscape
            if (landscape !is PhotoLandscape) {
                wizard.runAfterLayoutRequest(callback)
                return
            }
            val view = landscape.rootPart.view
            if (view !is PhotoLandscapeView) {
                wizard.runAfterLayoutRequest(callback)
                return
            }
            val photoLoadTask = view.photoLoadTask
            if (photoLoadTask == null) {
                wizard.runAfterLayoutRequest(callback)
                return
            }
            // A non-null load task must still be running. Otherwise check throws
            // IllegalStateException.
            check(photoLoadTask.isRunning) { "photoLoadTask is not running, but not null" }
            photoLoadTask.onFinishSignal.add(PhotoLoadFinishHandler(wizard, callback))
        }
        /**
         * Rechecks isRunning because the wizard may have stopped while the photo was loading.
         */
        private class PhotoLoadFinishHandler(wizard_: LandscapeWizard, callback_: () -> Unit) : (Event) -> Unit {
            val wizard = wizard_
            val callback = callback_

            override fun invoke(it: Event) {
                if (!wizard.isRunning) return
                wizard.runAfterLayoutRequest(callback)
            }

        }
    }

    private fun onNextButtonAction(event: Event) {
        TODO()
    }

    private fun onAfterScreenLayout(event: Event) {
        TODO()
    }

    private fun onPageDone(value: Any?) {
        TODO()
    }

    private fun runAfterLayoutRequest(callback: () -> Unit) {
        TODO()
    }
}
