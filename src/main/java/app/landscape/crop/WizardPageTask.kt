package app.landscape.crop

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import scene.Button2

/**
 * A page of the landscape wizard, shown under [title]: the wizard calls onResume() when the page
 * comes up and onEnter() when the user moves on from it; onExit() when the page is left for good.
 */
abstract class WizardPageTask(val title: String) {
    /** What a page uses of the wizard that shows it. */
    interface Host {
        val window: Window
        val messageLabel: Button2
        val summaryPage: WizardPageTask
        /** The landscape being made (its id, also its folder URL). */
        val landscapePath: String
        val controls: Controls
        val landscapeView: LandscapeView

        /** Shows [page]; when it is done the wizard comes back to the current page. */
        fun showPageWithReturn(page: WizardPageTask)
    }

    interface Window {
        fun getStage(): PixiStage
    }

    /** The wizard's bars: buttons of the page, and back/next. */
    interface Controls {
        fun getButtonBar(): DisplayContainer
        fun getNavigationBar(): DisplayObject
    }

    /** The landscape the wizard edits. */
    interface LandscapeView {
        fun getController(): Controller
        fun setPreviewMode(value: Boolean)
        /** "info", "manifest" or "none". */
        fun setMode(mode: String)
    }

    /** Pan and zoom of the landscape by the user's fingers. */
    interface Controller {
        val panStateChange: Signal<Any?>
        val transformingChange: Signal<Any?>
        fun setTransformEnabled(value: Boolean)
        fun isTransforming(): Boolean
        fun isPanning(): Boolean
    }

    lateinit var host: Host

    fun getControls(): Controls = host.controls

    fun getLandscapeView(): LandscapeView = host.landscapeView

    open fun onResume() {
    }

    open fun onEnter() {
    }

    open fun onExit() {
    }
}
