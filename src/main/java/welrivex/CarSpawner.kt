package welrivex

import cars.Car
import app.street.actor.TrafficActor
import cars.RandomFlagCar
import galvira.CarriageSymbol
import landscape.symbols.VespaSymbol
import sampling.RandomUtils
import util.FloatRange
import vehicle.symbols.FordCrownSymbol
import vehicle.symbols.HippobusSymbol
import vehicle.symbols.KopeikaSymbol
import vehicle.symbols.SchoolBusSymbol
import vehicle.symbols.WvBugSymbol

/**
 * Sends the street's cars, one at a time at its rate (ms between cars drawn from [range], doubled
 * at night): [nextCar] comes in at a random lane's start; on start one is already on the road.
 */
abstract class CarSpawner(welriVex: WelriVex) : Spawner(welriVex) {
    init {
        range = FloatRange(4000f, 15000f)
    }

    abstract fun nextCar(): TrafficActor

    /** The spawner runs (the traffic plays). */
    fun isActive(): Boolean = isStarted

    /** A rare car: the flag car in its alternative look, slow as in a parade. */
    fun createSpecialCar(): Car {
        val car = RandomFlagCar(welriVex)
        car.alternative = true
        car.speedRange.setRange(0.05f, 0.07f)
        return car
    }

    /** A vehicle of a random one of the town's kinds (vehicle.symbols, a Vespa, a carriage), in its own colours. */
    fun createRandomCar(): TrafficActor = KINDS[RandomUtils.randomIndex(KINDS)](welriVex)

    override fun spawn(entranceVisible: Boolean) {
        val car = nextCar()
        car.randomiseLocation(entranceVisible)
        car.start()
    }

    companion object {
        private val KINDS = arrayOf<(WelriVex) -> TrafficActor>(::FordCrownSymbol, ::HippobusSymbol, ::KopeikaSymbol, ::SchoolBusSymbol, ::WvBugSymbol,
            ::VespaSymbol, ::CarriageSymbol)
    }
}
