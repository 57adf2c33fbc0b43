package cars

import rs.lib.mp.pixi.DisplayContainer
import sampling.RandomUtils
import timer.FrameTicker
import util.FloatRange
import vehicle.symbols.WelriVexSymbol
import welrivex.StreetLocation
import welrivex.WelriVex

/**
 * A car of the town's traffic, drawn from the street's symbol [symbolName]. Its picture shows the
 * [variant] look ("variant0", "variant1"... children), the [alternative] look ("alternative" over
 * "main"), its flag and its trailer; [prepare] readies it for the road with a cruise speed drawn
 * from [speedRange] (px a ms at landscape scale 1).
 */
open class Car(welriVex: WelriVex, symbolName: String = "CarSymbol") : WelriVexSymbol(welriVex, symbolName) {
    var variant = 0
    var alternative = false
    var hasTrailer = false
    val speedRange = FloatRange(DEFAULT_SPEED, DEFAULT_SPEED)
    private var flag = false
    private var ownTicker: FrameTicker? = null

    fun setFlag(value: Boolean) {
        flag = value
    }

    /** Cruise speed, px a ms (the speed it accelerates to). */
    var speed: Float
        get() = targetSpeed
        set(value) {
            targetSpeed = value
        }

    var ticker: FrameTicker?
        @JvmName("tickerValue") get() = ownTicker
        @JvmName("tickerAssign") set(value) {
            ownTicker = value
            setTicker(value)
        }

    var isPlay: Boolean
        @JvmName("isPlayValue") get() = isPlay()
        @JvmName("isPlayAssign") set(value) = setPlay(value)

    /** An active car drives on its own ticker, not held still by the traffic's simulation. */
    fun setActive(value: Boolean) {
        isPlaySimulation = !value
    }

    /** Puts the car on the road at [location] (its lane, and its x or end). */
    fun place(location: StreetLocation) = applyLocation(location)

    /** Readies the car for the road: its cruise speed and its look; it is disposed once it has left. */
    override fun prepare() {
        super.prepare()
        speed = RandomUtils.randomInRange(speedRange) * landscapeView.globalScale
        applyLook()
    }

    protected fun applyLook() {
        val c = content as? DisplayContainer ?: return
        c.getChildByNameOrNull("flag")?.visible = flag
        c.getChildByNameOrNull("trailer")?.visible = hasTrailer
        c.getChildByNameOrNull("alternative")?.let {
            it.visible = alternative
            c.getChildByNameOrNull("main")?.visible = !alternative
        }
        var i = 0
        while (true) {
            val v = c.getChildByNameOrNull("variant$i") ?: break
            v.visible = i == variant
            i++
        }
    }

    override fun doAdded() {
        super.doAdded()
        applyLook()
    }
}
