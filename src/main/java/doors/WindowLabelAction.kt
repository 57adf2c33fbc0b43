package doors

import app.thunder.ColorTransformHelper
import audio.SpriteRenderer
import device.DeviceProfile
import landscape.LandscapeView3
import landscape.VillageLandscape2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import services.AppServices
import timer.FrameTicker

/**
 * A scene shown in the window [windowName] of [animation]'s house while its room is lit: the
 * scene ([register]) is laid over the window's picture, clipped to it, shown while the room has
 * its night look and played while the landscape plays. [view] gives the scene what it draws with.
 */
class WindowLabelAction(val animation: WindowAnimation, val windowName: String) {
    private var scene: VillageLandscape2? = null
    private val view = View()
    val controller = Controller()

    private val roomListener = EventListener<Any?> { update() }
    private val playListener = EventListener<DeltaEvent?> { scene?.setActive(context().isPlay()) }
    private var playContext: ColorTransformHelper? = null

    /** Takes [scene] as the window's scene; it shows from now on while the room is lit. */
    fun register(scene: VillageLandscape2) {
        this.scene = scene
        animation.dayNight.onChange.add(roomListener)
        // Scenes register from their constructors: the first update waits for the thread's next turn.
        if (animation.landscape().isAttached) animation.landscape().renderer.threadController.post { update() }
    }

    fun view(): View = view

    private fun landscapeView(): LandscapeView3 = animation.landscape().landscapeView

    private fun context(): ColorTransformHelper = animation.landscape().context

    /** Shows the scene in the window while the room has its night look, else hides it. */
    fun update() {
        val scene = scene ?: return
        if (animation.dayNight.isNight) {
            if (!place(scene)) return
            if (playContext == null) {
                playContext = context().also { it.getOnPlayChange().add(playListener) }
            }
            scene.show()
            scene.setActive(context().isPlay())
        } else {
            scene.hide()
            playContext?.getOnPlayChange()?.remove(playListener)
            playContext = null
            scene.parent?.removeChild(scene)
        }
    }

    /** Lays [scene] over the window's picture; false when the house has no such window. */
    private fun place(scene: VillageLandscape2): Boolean {
        val window = animation.landscape().getContainer().getChildByNameOrNull(windowName, true) ?: return false
        val parent = window.parent ?: return false
        val bounds = DisplayUtil.getBounds(window)
        scene.x = bounds.x
        scene.y = bounds.y
        scene.width = bounds.width
        scene.height = bounds.height
        scene.clipRect = Rect2(0f, 0f, bounds.width, bounds.height)
        if (scene.parent !== parent) parent.addChildAt(scene, parent.children.indexOf(window) + 1)
        return true
    }

    /** The window tapped: the scene answers (true when it took the tap). */
    fun touch(isAsync: Boolean): Boolean = scene?.touch(isAsync) ?: false

    /** What a window scene draws with: the landscape's stage, ticker and pictures. */
    inner class View {
        fun stage(): Stage = stage

        /** The screen's dots per inch. */
        fun density(): Float = DeviceProfile.dpi.toFloat()

        /** The landscape's frame ticker. */
        fun ticker(): FrameTicker = this@WindowLabelAction.context().renderer.ticker

        fun context(): Context = sceneContext

        /** A new picture [name] of the landscape's actors. */
        fun createSprite(name: String): DisplayObject =
            checkNotNull(AppServices.instance.getResources().getActorResources().spriteTree).buildDisplayObject(name)
    }

    inner class Stage {
        /** Screen pixels per vector unit. */
        fun vectorScale(): Float = this@WindowLabelAction.context().renderer.pixelScale

        fun context(): Context = sceneContext

        /** The landscape's picture: sound pans are measured across it. */
        val basePan: DisplayContainer
            get() = landscapeView().rootPart.getContainer()

        val viewWidth: Float
            get() = landscapeView().getViewWidth().toFloat()
    }

    /** The moment of the landscape and its sounds. */
    inner class Context {
        fun momentDay(): ColorTransformHelper.DayInfo = this@WindowLabelAction.context().getDay()

        fun soundManager(): SpriteRenderer? = this@WindowLabelAction.context().soundManager
    }

    inner class Controller {
        fun mainView(): View = view
    }

    private val stage = Stage()
    private val sceneContext = Context()
}
