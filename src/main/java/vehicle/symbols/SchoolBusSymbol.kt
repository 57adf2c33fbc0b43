/*
 * Sets up the school bus symbol's size, scale, offset, shadow and honk, and shows each of seven
 * kids at random. It recolors the body and the visible kids, and picks a reaction sound.
 */
package vehicle.symbols

import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import welrivex.WelriVex

class SchoolBusSymbol(welriVex: WelriVex): WelriVexSymbol(welriVex, name = "SchoolBusSymbol") {
    init {
        setWidth(386f)
        setHeight(23.2f)
        setScale(.1f, .1f)
        setOffset(178f, -39f)
        setShadowSize(35f, 25f)
        sounds = arrayOf("honk-bus")

        // child kids sometimes not visible
        val kids = (container.getChildByName("cabin") as DisplayObjectContainer).getChildByName("kids") as DisplayObjectContainer
        (1..7).forEach {
            // nextFloat() < 0.8 keeps each kid k1–k7 visible independently, with about an 80%
            // chance.
            kids.getChildByName("k${it}").isVisible = Random.nextFloat() < .8
        }
    }

    override fun applyColors(dob: DisplayObject) {
        val container = dob as DisplayObjectContainer
        val body = container.getChildByName("body")
        body.colorTransform = brightTransform

        val kids = container.getChildByName("kids") as DisplayObjectContainer
        for (i in 1..7) {
            val kid = kids.getChildByName("k$i")
            // Hidden kids keep their color transform.
            if (kid.isVisible) {
                kid.colorTransform = darkTransform
            }
        }
        body.colorTransform = brightTransform
    }

    override fun playReaction() {
        // Index 1 plays applause, and any other value plays the ouch sound.
        when (reactionIndex()) {
            1 -> playSound("bus_applause")
            else -> playSound("bus_ouch")
        }
    }

    companion object
}
