package welrivex

import actors.WalkScript
import app.theme.Engineer
import door.Door
import random.Random2
import traffic.CarStreet

/**
 * A house door on the town's street: men come out of it onto [sidewalk], step onto it and walk
 * off to one of its ends (left or right by the pedestrians' turn chances), where they leave the
 * street; some cross the street at the nearest crosswalk and leave by another sidewalk. [carStreet] is the car street in front of the door.
 */
class TownGate(
    private val welriVex: WelriVex,
    door: Door,
    id: String,
    val sidewalk: Sidewalk,
    val carStreet: CarStreet
) : DoorVisitor(welriVex, door, id) {
    init {
        road = sidewalk
    }

    override fun onSpawn(man: Engineer) {
        // The door stands where its picture is once the house is attached: it is read again here.
        posX = door.position.x
        posZ = if (door.position.y > 0f) welriVex.landscapeView.projector.project(door.position.y) else sidewalk.centerZ
        man.toDisposeOnExit = true
        man.placeAt(this)
        val chances = welriVex.pedestrianController?.chances
        val left = chances?.let { it[NetworkStatus.LEFT_CHANCE] / (it[NetworkStatus.LEFT_CHANCE] + it[NetworkStatus.RIGHT_CHANCE]) } ?: 0.5f
        val others = welriVex.streets.filter { it is Sidewalk && it !== sidewalk }
        val across = if (others.isNotEmpty() && Random2.nextFloat() < CROSS_CHANCE) others[(Random2.nextFloat() * others.size).toInt().coerceAtMost(others.size - 1)] else null
        val side = if (Random2.nextFloat() < left) StreetLocation.MIN_X else StreetLocation.MAX_X
        val exit = welriVex.menController.createLocation(across ?: sidewalk, side)
        val step = StreetLocation()
        step.road = sidewalk
        step.posX = posX
        step.posZ = if (across == null) exit.posZ else sidewalk.randomZ()
        val route = if (across == null) listOf(step, exit) else listOf(step) + welriVex.menController.findPath(step, exit)
        val walk = WalkScript(man, route)
        walk.onFinishCallback = { if (it.isSuccess()) man.exited() }
        man.runScript(walk)
    }

    companion object {
        /** How likely a man crosses the street (at the nearest crosswalk) to leave by another sidewalk. */
        private const val CROSS_CHANCE = 0.3f
    }
}
