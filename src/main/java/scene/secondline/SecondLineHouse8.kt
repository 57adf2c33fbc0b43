/*
 * A second-line house that adds a smoke effect when constructed. It sets up a custom window w1,
 * plain windows w2 to w4, and a window animation acting on label w5. Each time windows are set up,
 * the animation's start value is sampled from 8.5 to 11 and its end value from 20 to 23.
 */
package scene.secondline

import app.landscape.effects.SmokeEffect
import doors.WindowAnimation
import doors.WindowLabelAction
import houses.SecondLineHouseBase
import util.FloatRange
import sampling.RandomUtils

class SecondLineHouse8(componentName: String, pseudoZ: Float) : SecondLineHouseBase(componentName, pseudoZ) {
    init {
        SmokeEffect.addSmoke(this, 70f, 5f, 310f)
    }

    override fun setupWindows() {
        val f = this.getHouse().getWindows()
        f.addCustomWindow(f.createWindow(), "w1")
        f.addWindow("w2")
        f.addWindow("w3")
        f.addWindow("w4")
        val animation = WindowAnimation(this, 2)
        animation.startValue = RandomUtils.sampleRange(LETTER_SIZE)
        animation.endValue = RandomUtils.sampleRange(BANNER_SIZE)
        animation.add(WindowLabelAction(animation, "w5"))
    }

    companion object {
        private val LETTER_SIZE = FloatRange(8.5f, 11f)
        private val BANNER_SIZE = FloatRange(20f, 23f)
    }
}
