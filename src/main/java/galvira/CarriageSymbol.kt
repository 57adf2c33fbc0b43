/*
 * A street actor that drives forward on every tick while its state is 0, plays a randomly numbered
 * "baby-" sound when tapped, and counts taps. When it is added to the stage, its two wheels start
 * at random angles.
 */
package galvira

import constants.Clock
import constants.Sounds
import core.NumberFormat
import rs.lib.mp.pixi.InteractionEvent
import sampling.RandomUtils
import app.street.actor.TrafficActor
import welrivex.WelriVex
import kotlin.random.Random

class CarriageSymbol(welriVex: WelriVex) : TrafficActor(welriVex, "CarriageSymbol", 0.35f) {
    private var tapCount = 0

    init {
        setWidth(85f)
        setRadius(11.975f)
        colorIndex = RandomUtils.randomElement(Clock.colorIndices)
        defaultSoundNames = Sounds.defaultNames
    }

    override fun onTapped() {
        playSoundWithVolume("baby-" + NumberFormat.format(RandomUtils.randomRange(1, 10)), 1f)
    }

    override fun onAdded() {
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        if (getState() == 0) {
            moveForward(deltaMs)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // A random fraction of 360 degrees is converted to radians; for example, 0.5 gives 180
        // degrees, or π. checkNotNull throws if the wheel is null.
        checkNotNull(wheel1).rotation = (Random.nextFloat() * 360f * Math.PI / 180.0).toFloat()
        checkNotNull(wheel2).rotation = (Random.nextFloat() * 360f * Math.PI / 180.0).toFloat()
    }

    override fun doTap(event: InteractionEvent) {
        super.doTap(event)
        tapCount++
    }
}
