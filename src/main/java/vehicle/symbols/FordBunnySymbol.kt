/*
 * Sets up a vehicle symbol and ties its drawn eggs to three eggs from the scene model, numbers 8
 * to 10. When the symbol reaches the stage, the egg graphics show only if the first egg is not yet
 * found. A tap marks all three eggs found and hides the graphics. Each call to updateEggColors
 * picks new colors for all three eggs.
 */
package vehicle.symbols

import random.Random2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InteractionEvent as TouchEvent
import sampling.RandomUtils
import welrivex.WelriVex
import yo.lib.mp.model.landscape.pelsaLix.Egg
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

class FordBunnySymbol(welriVex: WelriVex) : WelriVexSymbol(welriVex, "FordBunnySymbol") {
    /**
     * A tap sets the found flag on all three eggs together, so doStageAdded checks only the first
     * one.
     */
    private val eggs: Array<Egg>

    init {
        setWheelBase(140f)
        setFrameRate(14.1f)
        setFenderOffsets(61f, -35f)
        baseColor = RandomUtils.randomElement(VehicleColors.clockColors)
        soundNames = arrayOf("entertainer-01", "entertainer-02", "entertainer-03")

        val sceneModel: PelsaLixModel = context.pelsaLixModel
        eggs = arrayOf(
            sceneModel.getEgg(8),
            sceneModel.getEgg(9),
            sceneModel.getEgg(10)
        )
    }

    /**
     * Looks up the "body" container on every call and switches the children "egg1" to "egg3".
     */
    private fun setEggsVisible(b: Boolean) {
        for (i in 0 until 3) {
            val egg = (container.getChildByName("body") as DisplayObjectContainer)
                .getChildByName("egg${(i + 1)}") as DisplayObjectContainer
            egg.visible = b
        }
    }

    override fun updateEggColors() {
        super.updateEggColors()
        for (i in 0 until 3) {
            // Rarely a yellow egg; rarely a white egg with colored spots
            var color = RandomUtils.randomElement(eggColors)
            // The two random rolls are independent, so both can succeed: the egg first takes
            // 0xDFC200, and the second roll then moves that value to the spots and makes the shell
            // 0xFFFFFF.
            if (Random2.nextDouble() < 0.1) {
                color = 0xDFC200
            }
            val spotsColor: Int
            if (Random2.nextDouble() < 0.1) {
                spotsColor = color
                color = 0xFFFFFF
            } else {
                spotsColor = 0xEEEEEE
            }

            val egg = (container.getChildByName("body") as DisplayObjectContainer)
                .getChildByName("egg${(i + 1)}") as DisplayObjectContainer
            egg.getChildByName("colorLayer").setColorLight(color)
            egg.getChildByName("spots").setColor(spotsColor)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        setEggsVisible(!eggs[0].isFound)
    }

    override fun doTap(e: TouchEvent) {
        // The base tap handling runs before the eggs are marked found and hidden.
        super.doTap(e)
        for (egg in eggs) {
            egg.isFound = true
        }
        setEggsVisible(false)
    }

    companion object {
        private val eggColors = intArrayOf(0x4E9AC6, 0x5674E3, 0x9F6BA4, 0x73B56A, 0x53984F,
            0xFF8468, 0xBB5752, 0xCA8FB4)
    }
}
