package door

import app.theme.Engineer
import doors.DoorComponent
import doors.WindowAnimation
import rs.lib.mp.event.EventListener
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import script.DelayScript
import script.YachtMover

/**
 * A door of [room] that men go through: [position] is where it stands (x across, y the depth line
 * of its threshold), [active] is true while a man is headed for it. When a man [enter]s, the door
 * opens, he leaves the street, and the door closes behind him a moment later.
 */
open class Door(room: WindowAnimation, name: String) : DoorComponent(room, name) {
    init {
        enterScreenPoint = Point2()
    }

    /** Where the door stands: its entrance point ([enterScreenPoint]). */
    val position: Point2
        get() = enterScreenPoint

    var active = false

    private var closeScript: DelayScript? = null

    fun setLocation(p: Point2) {
        position.x = p.x
        position.y = p.y
    }

    /** The man the door is kept for, headed for it ([active]). */
    var visitor: Engineer? = null
        private set

    fun reserve(man: Engineer) {
        visitor = man
        active = true
    }

    fun enter(man: Engineer) {
        setOpen(true)
        closeScript?.cancel()
        val script = DelayScript(CLOSE_DELAY)
        script.setTicker(man.context.renderer.ticker)
        script.onFinishSignal.add(EventListener<YachtMover.ScriptEvent> { e ->
            if (!e.script.isCancelled) setOpen(false)
            if (closeScript === e.script) closeScript = null
        })
        closeScript = script
        script.start()
        man.exited()
    }

    /** Where men step in and out: the door's foot on the screen ([position]). */
    fun getEntrance(): Point2 = position

    /** The house the door is of. */
    fun getBuilding(): LandscapePart = room.landscape()

    /** The door's width on the screen. */
    val width: Float
        get() = DisplayUtil.getWidth2(currentMc())

    /** Where men are drawn while inside: in the door's host, just behind the door leaf. */
    fun getManContainer(): DisplayContainer = currentMc().parent ?: currentMc()

    fun addMan(man: Engineer) {
        val c = getManContainer()
        val i = c.children.indexOf(currentMc())
        if (i == -1) c.addChild(man) else c.addChildAt(man, i)
    }

    fun removeMan(man: Engineer) {
        if (man.parent === getManContainer()) getManContainer().removeChild(man)
    }

    companion object {
        private const val CLOSE_DELAY = 1000L
    }
}
