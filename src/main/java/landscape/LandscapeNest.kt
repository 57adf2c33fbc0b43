package landscape

import app.sky2.SkyLandscape
import app.thunder.ColorTransformHelper
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer

/**
 * Holds a landscape on a stage with its context: the live sky that shows through a photo's cut-out
 * sky in the editor's preview. [setBounds] places it and sizes its view, then (the first time)
 * attaches and activates the landscape's parts, as the main screen's nest does once sized.
 */
class LandscapeNest(val context: ColorTransformHelper) : DisplayContainer() {
    private val landscape = SkyLandscape()

    init {
        addChild(landscape)
        landscape.loadLandscape(context)
    }

    /** The stage's resize signal (the nest follows the stage's size). */
    val resizeSignal: Signal<Any?>
        get() = context.renderer.onResize

    fun getLandscape(): LandscapeView = landscape

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        setX(x)
        setY(y)
        landscape.setViewSize(width.toInt(), height.toInt())
        if (!landscape.isInitialized) {
            landscape.attachListeners()
            landscape.activate()
        }
        landscape.refreshViews()
    }

    override fun doBeforeChildrenDispose() {
        if (landscape.isInitialized) landscape.detachListeners()
        super.doBeforeChildrenDispose()
    }
}
