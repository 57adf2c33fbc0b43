package app.landscape.crop

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * A page of the landscape wizard, shown under [title]: onResume() runs when the page starts (comes
 * up) and onEnter() when it stops (the user moves on from it); onExit() when the page is left for good.
 */
abstract class WizardPageTask(val title: String) : HostedTask() {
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

    // the page's controls are on the stage, so they come and go on its thread, as a TitledScreen's do
    override fun onStart() = host.session.taskQueue.add { onResume() }

    override fun onStop() = host.session.taskQueue.add { onEnter() }

    fun getControls(): Controls = host.controls

    fun getLandscapeView(): LandscapeView = host.landscapeView

    open fun onResume() {
    }

    open fun onEnter() {
    }

    open fun onExit() {
    }
}
