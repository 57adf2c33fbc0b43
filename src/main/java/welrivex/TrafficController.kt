package welrivex

import app.street.actor.TrafficActor
import rs.lib.mp.event.EventListener

/**
 * The vehicles of the street: they stand still until the traffic is set playing. While it plays
 * (and is enabled) its [CarSpawner] sends cars, and each frame every car keeps to the rules: it
 * stops before a crosswalk someone is crossing and keeps behind the car ahead on its lane.
 */
open class TrafficController(protected val welriVex: WelriVex) {
    private val list = ArrayList<TrafficActor>()
    var isPlaying = false
        private set
    var isEnabled = true
        private set
    private var carSpawner: CarSpawner? = null
    /** Cruise speeds of the cars held back now. */
    private val held = HashMap<TrafficActor, Float>()
    private var ticking = false
    private val tickListener = EventListener<Long> { if (welriVex.context.isPlay()) update() }

    fun play() {
        if (isPlaying) return
        isPlaying = true
        for (car in list) car.isPlaySimulation = false
        welriVex.context.renderer.ticker.onTick.add(tickListener)
        ticking = true
        updateSpawner()
    }

    fun setCarSpawner(value: CarSpawner) {
        carSpawner = value
        updateSpawner()
    }

    fun setEnabled(value: Boolean) {
        if (isEnabled == value) return
        isEnabled = value
        updateSpawner()
    }

    private fun updateSpawner() {
        val s = carSpawner ?: return
        if (isPlaying && isEnabled) s.start() else s.dispose()
    }

    fun add(car: TrafficActor) {
        if (list.contains(car)) return
        list.add(car)
        car.isPlaySimulation = !isPlaying
    }

    fun remove(car: TrafficActor) {
        list.remove(car)
        held.remove(car)
    }

    private fun update() {
        val taken = welriVex.crosswalks.filter { it.isEnabled && it.isOccupied() }
        for (car in list) {
            if (car.moveState() != 0) continue
            val limit = speedLimit(car, taken)
            val saved = held[car]
            if (limit.isNaN()) {
                if (saved != null) {
                    car.targetSpeed = saved
                    held.remove(car)
                }
                continue
            }
            val cruise = saved ?: car.targetSpeed.also { held[car] = it }
            car.targetSpeed = if (cruise.isNaN()) limit else minOf(cruise, limit)
        }
    }

    /**
     * The speed [car] may drive at now: 0 before one of the crosswalks [taken] (someone is on them)
     * across its lane, the speed of a car close ahead on its lane; NaN when the road ahead is free.
     */
    private fun speedLimit(car: TrafficActor, taken: List<Crosswalk>): Float {
        val lane = car.route ?: return Float.NaN
        val sign = car.directionSign
        val x = car.screenX
        val gap = GAP * welriVex.globalScale
        for (cw in taken) {
            if (!cw.crosses(lane)) continue
            val d = ((if (sign > 0) cw.minX else cw.maxX) - x) * sign
            if (d > 0 && d < gap + car.getWidth() / 2) return 0f
        }
        var limit = Float.NaN
        for (other in lane.actors) {
            if (other === car) continue
            val d = (other.screenX - x) * sign
            if (d <= 0 || d >= gap + (car.getWidth() + other.getWidth()) / 2) continue
            limit = if (limit.isNaN()) other.vx else minOf(limit, other.vx)
        }
        return limit
    }

    fun dispose() {
        isPlaying = false
        if (ticking) welriVex.context.renderer.ticker.onTick.remove(tickListener)
        ticking = false
        carSpawner?.dispose()
        list.clear()
        held.clear()
    }

    companion object {
        /** The room a car leaves before a crosswalk or the car ahead, px at landscape scale 1. */
        private const val GAP = 30f
    }
}
