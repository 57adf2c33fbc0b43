package cars

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import sampling.RandomUtils
import vehicle.symbols.VehicleColors
import welrivex.WelriVex

// The kinds of the town's cars: each drawn from its own symbol of the street's sprite tree.

class SedanCar(welriVex: WelriVex) : Car(welriVex, "SedanSymbol")

class StandardCar(welriVex: WelriVex) : Car(welriVex, "StandardCarSymbol")

class BasicCar(welriVex: WelriVex) : Car(welriVex, "BasicCarSymbol")

class PlainCar(welriVex: WelriVex) : Car(welriVex, "PlainCarSymbol")

class Van(welriVex: WelriVex) : Car(welriVex, "VanSymbol")

class Pickup(welriVex: WelriVex) : Car(welriVex, "PickupSymbol")

class Truck(welriVex: WelriVex) : Car(welriVex, "TruckSymbol")

class Bus(welriVex: WelriVex) : Car(welriVex, "BusSymbol") {
    init {
        speedRange.setRange(0.07f, 0.09f)
    }
}

/** A car painted a random colour of the town's car colours. */
class ColoredCar(welriVex: WelriVex) : Car(welriVex, "ColoredCarSymbol") {
    init {
        color = RandomUtils.randomElement(VehicleColors.colors())
    }
}

/** A car that drives at [MAIN_PARAM] (a factor, 0.5 by default) of the usual speed. */
class SlowCar(welriVex: WelriVex) : Car(welriVex, "SlowCarSymbol") {
    val params = floatArrayOf(0.5f)

    override fun prepare() {
        super.prepare()
        speed *= params[MAIN_PARAM]
    }

    companion object {
        const val MAIN_PARAM = 0
    }
}

/** A car flying a flag: a random one of the flag's pictures (frames). */
class RandomFlagCar(welriVex: WelriVex) : Car(welriVex, "FlagCarSymbol") {
    init {
        setFlag(true)
    }

    override fun prepare() {
        super.prepare()
        val flag = (content as? DisplayContainer)?.getChildByNameOrNull("flag") as? MovieClip ?: return
        flag.gotoFrame(RandomUtils.randomInt(0, flag.subTextures.size - 1))
    }
}
