package door

import app.thunder.TimeDelta
import landscape.LandscapePart
import landscape.LandscapeView
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent

/**
 * The door of a building, made as its own sprite named "door" (placed at fixedX, fixedY): a tap
 * opens it (the leaf turns edge-on) or closes it; it takes the ground tint of the light.
 */
class DoorActor(landscape: LandscapeView) : LandscapePart(landscape, "door") {
    var isOpen = false
        private set

    private val motionListener = EventListener<RsMotionEvent> { e ->
        if (e != null && e.isTap()) setOpen(!isOpen)
    }

    override fun createDefaultSprite(): DisplayObject {
        val c = DisplayContainer()
        c.isInteractive = true
        return c
    }

    fun setOpen(value: Boolean) {
        if (isOpen == value) return
        isOpen = value
        sprite?.scaleX = if (value) OPEN_SCALE else 1f
    }

    override fun onAttachShallow() {
        val ob = requireSprite()
        ob.onMotion.add(motionListener)
        ob.scaleX = if (isOpen) OPEN_SCALE else 1f
        addGroundSprite(ob, 0f)
    }

    override fun onDetachShallow() {
        requireSprite().onMotion.remove(motionListener)
    }

    override fun onUpdate(delta: TimeDelta) {
    }

    companion object {
        private const val OPEN_SCALE = 0.15f
    }
}
