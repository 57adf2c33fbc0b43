/*
 * Supplies cars for the town's traffic. pickCar may return the egg-hunt bunny car; otherwise it
 * draws from a weighted list of factories, several of which adjust variant, speed range or flags.
 * nextCar then readies the pick: symbol vehicles run their own prepare(), and all others get
 * autodispose and a starting speed scaled by the scene's global scale.
 */
package americana.town

import app.street.actor.TrafficActor
import cars.BasicCar
import cars.Bus
import cars.ColoredCar
import cars.PlainCar
import cars.RandomFlagCar
import cars.SedanCar
import cars.SlowCar
import cars.StandardCar
import cars.Truck
import cars.Van
import kotlin.random.Random
import random.Random2
import sampling.RandomUtils
import sampling.WeightedCode
import vehicle.symbols.FordBunnySymbol
import vehicle.symbols.TaxiSymbol
import vehicle.symbols.WelriVexSymbol
import welrivex.CarSpawner
import welrivex.WelriVex

class TownTrafficSpawner(welriVex: WelriVex) : CarSpawner(welriVex) {
    /**
     * The weights add up to 1.45, so if weightedChoice picks in proportion, a SedanCar comes about
     * 0.20 / 1.45 of the time, roughly 14%. Bus appears twice: at 0.10 with alternative off and at
     * 0.20 with it on.
     */
    private val cars: List<WeightedCode> = listOf(
        WeightedCode(0.20f) { SedanCar(welriVex) },
        WeightedCode(0.20f) {
            val result = ColoredCar(welriVex)
            result.variant = RandomUtils.randomElement(intArrayOf(1, 0))
            result.speedRange.setRange(0.1f, 0.3f)
            result
        },
        WeightedCode(0.10f) { StandardCar(welriVex) },
        WeightedCode(0.10f) { Truck(welriVex) },
        WeightedCode(0.10f) {
            val result = Truck(welriVex)
            result.variant = 2
            result
        },
        WeightedCode(0.10f) {
            val result = Bus(welriVex)
            result.alternative = false
            result
        },
        WeightedCode(0.05f) { TaxiSymbol(welriVex) },
        WeightedCode(0.05f) { Van(welriVex) },
        WeightedCode(0.20f) {
            val result = Bus(welriVex)
            result.alternative = true
            result
        },
        WeightedCode(0.05f) {
            val result = SlowCar(welriVex)
            result.params[SlowCar.MAIN_PARAM] = 0.6f
            result
        },
        WeightedCode(0.05f) { BasicCar(welriVex) },
        WeightedCode(0.01f) {
            val result = RandomFlagCar(welriVex)
            // On average half of these cars get the alternative flag.
            if (Random.nextDouble() < 0.5) {
                result.alternative = true
            }
            result
        },
        WeightedCode(0.10f) { PlainCar(welriVex) },
        WeightedCode(0.03f) {
            val result = StandardCar(welriVex)
            result.alternative = true
            result.setFlag(true)
            result.speedRange.setRange(0.15f, 0.2f)
            result
        },
        WeightedCode(0.01f) { createSpecialCar() },
        WeightedCode(0.1f) { createRandomCar() }
    )

    /**
     * The bunny car is returned only when the hunt is enabled, one of this landscape's eggs has
     * index 8 and a 10% roll passes. Otherwise the weighted list decides.
     */
    private fun pickCar(): TrafficActor {
        if (isActive() && Random.nextDouble() < 0.1) {
            Truck(welriVex).variant = 1
        }
        // while the egg hunt is on, its bunny car drives through the landscape of its eggs 8 to 10
        val hunt = welriVex.context.pelsaLixModel
        if (hunt.isEnabled() && hunt.findEggs(welriVex.landscape.getId()).any { it.index == 8 } && Random2.nextDouble() < 0.1) {
            return FordBunnySymbol(welriVex)
        }
        // The cast assumes every factory in cars returns a vehicle.
        return RandomUtils.weightedChoice(cars) as TrafficActor
    }

    override fun nextCar(): TrafficActor {
        val car = pickCar()
        // Every car is prepared here before being handed to the traffic controller (a Vespa or a
        // carriage is disposed once it has left, as a prepared car is, and comes in at the cars'
        // cruising speed).
        if (car is WelriVexSymbol) car.prepare() else {
            car.autodispose = true
            // With globalScale 2, targetSpeed is twice DEFAULT_SPEED. vx starts equal to it, so
            // the car enters already at that speed.
            car.targetSpeed = WelriVexSymbol.DEFAULT_SPEED * welriVex.globalScale
            car.vx = car.targetSpeed
        }
        return car
    }
}
