/*
 * Runs one boat on one of the sea's yacht lanes, chosen by index into Sea.yachtRoads and the sea's
 * yachtLayers. attachDobByPath must run first: it wraps the child sprite in a Boat, puts it on the
 * lane's layer and subscribes to the view's ticker. spawnBoat then sets a random depth and a start
 * X, and hands the boat to a YachtMover that the ticker advances each frame. The mover's listener
 * can report back to the parent YachtSpawner through onYachtRemoved, and weather and light changes
 * refresh the speed and the "snow" color.
 */
package layout

import animation.Animator
import app.thunder.TimeDelta
import landscape.LandscapePart
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.YachtMover
import rs.lib.mp.pixi.Sprite
import sampling.RandomUtils

class Yacht(private val index: Int): LandscapePart() {
    /**
     * Assigned only in attachDobByPath, so getBoat and spawnBoat throw if called before attach.
     */
    private lateinit var boat: Boat
    private var boatActor: YachtMover? = null

    fun getBoat() = boat

    /**
     * Spawns boat.
     */
    fun spawnBoat(childYacht: Boolean = false) {
        val scale = vectorScale
        val yachtRoad2 = Sea.yachtRoads[index]
        // Depth is random within the lane's own min/max Z, and the reflection is redone after the
        // Z changes.
        val z = RandomUtils.randomFloatBetween(yachtRoad2.minZ, yachtRoad2.maxZ)
        boat.setWorldZ(z)
        boat.reflectZ()
        updateSpeed()
        addSnow()
        // Initial-batch yachts start anywhere along the lane; later ones start at the edge
        // matching the sign of vx, which updateSpeed has just refreshed.
        val xx =
            if (childYacht) RandomUtils.randomFloatBetween(yachtRoad2.leftX, yachtRoad2.rightX) else if (boat.vx > 0) yachtRoad2.leftX else yachtRoad2.rightX
        boat.setScreenX(xx * scale)
        boat.setWorldY(Sea.yachtWorldY * scale)
        YachtMover(boat).also {
            boatActor = it
            it.startX = yachtRoad2.leftX * scale
            it.startY = yachtRoad2.rightX * scale
            it.listener = moverListener
            // The mover runs only while this part is playing; onVisibilityChanged switches it
            // later.
            it.setActive(playing)
            it.start()
        }
    }


    private fun updateBoat() {
        updateSpeed()
        addSnow()
    }

    private fun addSnow() {
        applyColorTransform2(requireSprite(), boat.worldZ, "snow")
    }

    private fun updateSpeed() {
        val scale = vectorScale
        // The cast requires the parent to be a YachtSpawner; the boat's speed is the spawner's
        // waveSpeed times vectorScale.
        val sea = parent as YachtSpawner
        val waveSpeed = sea.waveSpeed
        boat.setSpeed(waveSpeed * scale)
    }

    override fun onUpdate(delta: TimeDelta) {
        // A full or weather change refreshes speed and color; a light-only change refreshes the
        // color alone.
        if (delta.all || delta.weather) {
            updateBoat()
        } else if (delta.light) {
            addSnow()
        }
    }

    override fun onVisibilityChanged(value: Boolean) {
        boatActor?.setActive(value)
    }

    override fun attachDobByPath() {
        val spawner = requireParent() as YachtSpawner
        val yachtLayer = spawner.sea.yachtLayers[index]
        val bitmap = requireChild("Yaht") as Sprite
        // unnamed, so that the next yacht does not take (and hide) this boat's picture for the template
        bitmap.name = null
        boat = Boat(bitmap)
        yachtLayer.addChild(boat)
        val scale = vectorScale
        // Works out to twice vectorScale.
        boat.scale = scale * 4f / 2f
        boat.projector = spawner.sea.projector
        cachedSprite = boat
        sprite = boat
        // The tick listener dereferences boatActor, so spawnBoat must run before the first tick
        // after attach.
        context.landscapeView.ticker.signal.add(tickListener)
    }

    override fun onDetachShallow() {
        context.landscapeView.ticker.signal.remove(tickListener)
        boatActor?.dispose()
        boatActor = null
    }

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val dt = context.landscapeView.ticker.deltaTime
            boatActor!!.update(dt)
        }
    }

    private val moverListener = object : Animator.Listener {
        override fun onFinished(s: Animator) {
            if (boatActor!!.finished) return
            (parent as YachtSpawner).onYachtRemoved(this@Yacht)
        }
    }
}
