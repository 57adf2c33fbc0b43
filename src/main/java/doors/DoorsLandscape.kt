package doors

import app.thunder.TimeDelta
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayContainer

/**
 * A part holding a building at [path], at [scale]: its [doorController] tints the named windows
 * (lit while the landscape light is on) and walls (ground tint) whenever the light changes.
 */
open class DoorsLandscape(path: String, scale: Float) : LandscapePart(path) {
    val doorController = DoorController(this)

    init {
        ownScale = scale
    }

    override fun onAttachShallow() {
        doorController.update()
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.all || delta.light) doorController.update()
    }

    class DoorController(private val part: DoorsLandscape) {
        private val windows = ArrayList<String>()
        private val walls = ArrayList<String>()

        fun addWindow(name: String) {
            windows.add(name)
        }

        fun addWall(name: String) {
            walls.add(name)
        }

        fun update() {
            val c = part.sprite as? DisplayContainer ?: return
            val lit = part.context.light.isOn()
            for (name in windows) tint(c, name, if (lit) "light" else "ground")
            for (name in walls) tint(c, name, "ground")
        }

        private fun tint(c: DisplayContainer, name: String, material: String) {
            val ob = c.getChildByNameOrNull(name) ?: return
            val ct = ob.requestColorTransform()
            part.context.computeColorTransform(ct, part.appliedPseudoZ, material)
            ob.applyColorTransform()
        }
    }
}
