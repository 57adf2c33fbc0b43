package welrivex

import cars.Car
import cars.RandomFlagCar
import sampling.RandomUtils
import util.FloatRange

/**
 * Sends the street's cars, one at a time at its rate (ms between cars drawn from [range], doubled
 * at night): [nextCar] comes in at a random lane's start; on start one is already on the road.
 */
abstract class CarSpawner(welriVex: WelriVex) : Spawner(welriVex) {
    init {
        range = FloatRange(4000f, 15000f)
    }

    abstract fun nextCar(): Car

    /** The spawner runs (the traffic plays). */
    fun isActive(): Boolean = isStarted

    /** A rare car: the flag car in its alternative look, slow as in a parade. */
    fun createSpecialCar(): Car {
        val car = RandomFlagCar(welriVex)
        car.alternative = true
        car.speedRange.setRange(0.05f, 0.07f)
        return car
    }

    /** An ordinary car of a random symbol and colour. */
    fun createRandomCar(): Car {
        val car = Car(welriVex, RandomUtils.randomElement(SYMBOLS))
        car.color = RandomUtils.randomElement(vehicle.symbols.VehicleColors.colors())
        car.speedRange.setRange(0.08f, 0.14f)
        return car
    }

    override fun spawn(entranceVisible: Boolean) {
        val car = nextCar()
        car.randomiseLocation(entranceVisible)
        car.start()
    }

    companion object {
        private val SYMBOLS = arrayOf("SedanSymbol", "StandardCarSymbol", "BasicCarSymbol", "PlainCarSymbol")
    }
}
