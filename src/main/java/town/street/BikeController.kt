package town.street

import app.street.actor.getLane
import app.theme.CreatureFactory
import app.theme.Engineer
import app.theme.ManType
import app.theme.WalkTween
import rider.BikeRider
import rs.lib.mp.pixi.DisplayContainer
import util.FloatRange
import welrivex.Spawner
import welrivex.StreetLocation
import welrivex.WelriVex
import random.Random2
import traffic.CarStreet

/**
 * Sends a cyclist down the street now and then (one to three minutes apart): a gentleman riding a
 * bike ([createBike]) along a car lane at the bike's speed; he is gone once past the view's edge.
 */
class BikeController(welriVex: WelriVex) : Spawner(welriVex) {
    init {
        range = FloatRange(60000f, 180000f)
    }

    override fun getSpawnCount(): Int = if (Random2.nextFloat() < 0.5f) 1 else 0

    /** A man on a bike of the kind [type] ([DEFAULT]: "BikeSymbol"), not on the street yet. */
    fun createBike(type: Int): Bike {
        val man = CreatureFactory.create(welriVex.creatureContext, "gentleman") as Engineer
        man.baseScale = 0.35f * welriVex.globalScale
        man.isWalking = false
        man.manType = ManType.BIKER
        man.rebuild()
        val tree = welriVex.actorsSpriteTree
        val bike = tree.requireDisplayObject(if (type == DEFAULT) "BikeSymbol" else "BikeSymbol$type") as DisplayContainer
        BikeRider(tree, welriVex.landscapeView, man, bike).start()
        return Bike(man)
    }

    override fun spawn(entranceVisible: Boolean) {
        val indices = welriVex.carStreetIndices
        if (indices.isEmpty()) return
        val street = welriVex.roads[indices[(Random2.nextFloat() * indices.size).toInt().coerceAtMost(indices.size - 1)]] as CarStreet
        val location = StreetLocation()
        location.lane = street.lanes[(Random2.nextFloat() * street.lanes.size).toInt().coerceAtMost(street.lanes.size - 1)]
        if (entranceVisible) location.anchor = StreetLocation.MIN_X
        else location.posX = street.minX + (street.maxX - street.minX) * Random2.nextFloat()
        val bike = createBike(DEFAULT)
        bike.place(location)
        bike.start()
    }

    /** A [man] riding a bike: along his lane at [speed] (px a ms), gone past the view's edge. */
    inner class Bike(val man: Engineer) {
        var speed = DEFAULT_SPEED * welriVex.globalScale

        private val edge: Float
            get() = EDGE * welriVex.globalScale

        /** Puts him on the lane of [location]: at its x, or at the lane's start for an end anchor. */
        fun place(location: StreetLocation) {
            val lane = location.getLane() ?: return
            man.direction = lane.direction
            man.worldZ = lane.z
            val width = welriVex.landscapeView.getWidth()
            man.worldX = if (location.anchor == StreetLocation.MIN_X || location.anchor == StreetLocation.MAX_X) {
                if (lane.direction == 2) -edge else width + edge
            } else {
                location.posX
            }
            if (!welriVex.containsMan(man)) welriVex.addActor(man)
        }

        fun start() {
            man.setSpeed(speed * 1000f)
            val ride = WalkTween(man)
            ride.setTargetX(if (man.direction == 2) welriVex.landscapeView.getWidth() + edge else -edge)
            ride.onFinishCallback = {
                if (it.isSuccess()) {
                    man.toDisposeOnExit = true
                    man.exited()
                }
            }
            man.runScript(ride)
        }
    }

    companion object {
        const val DEFAULT = 0
        private const val DEFAULT_SPEED = 0.25f
        private const val EDGE = 100f
    }
}
