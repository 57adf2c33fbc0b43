/*
 * Draws a bus symbol. The constructor picks its colors: usually a fixed base color with a random
 * second color, otherwise one random body color used for both. In hippieMode, addDecorations
 * places up to five flower sprites at fixed spots scaled by the landscape scale, and keeps them in
 * flowers. updateColorTransform copies the current color transform onto those flowers, and
 * playSound switches to numbered hippie sounds.
 */
package vehicle.symbols

import random.Random2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import sampling.RandomUtils
import welrivex.WelriVex
import text.TextUtil

class HippobusSymbol(welriVex: WelriVex) : WelriVexSymbol(welriVex, "HippobusSymbol") {
    var hippieMode = false
    /**
     * This stays null until addDecorations runs in hippie mode, and updateColorTransform returns
     * early while it is null.
     */
    private var flowers: ArrayList<DisplayObject>? = null

    init {
        setWheelBase(183.0f)
        setFenderOffsets(87.0f, -33.0f)
        // With an 80% chance the body uses 0xE4D9C8 and a random heart color as its second color.
        // Otherwise one body color fills both.
        if (Random2.nextDouble() < 0.8) {
            baseColor = 0xE4D9C8
            secondColor = RandomUtils.randomElement(hippoHeartColors)
        } else {
            this.baseColor = RandomUtils.randomElement(hippoBodyColors)
            secondColor = baseColor
        }
        this.lightName = Scene.LIGHT_NAME_FIRST
    }

    override fun addDecorations() {
        if (!hippieMode) return
        val vectorScale = getLandscapeVectorScale() * 0.85f
        this.flowers = ArrayList()
        // There is one pass per entry in flowerPositions, which has five entries. Index 4 can be
        // skipped.
        val n = flowerPositions.size
        for (i in 0 until n) {
            // The last flower is sometimes left out
            if (i == 4 && Random2.nextDouble() < 0.2) continue
            val position = flowerPositions[i]
            // The weighted index chooses the sprite name and also decides which branch below
            // styles it.
            val index = RandomUtils.randomWeightedIndex(flowerWeights)
            val name = flowerNames[index]
            val actor = welriVex.actorsSpriteTree.requireDisplayObject(name)
            // Only the coordinates use vectorScale, not the sprite scale. With a landscape scale
            // of 1, the first flower sits at (-37.4, -31.45) with scale 0.75.
            actor.x = position.x * vectorScale
            actor.y = position.y * vectorScale
            actor.scaleX = position.scale
            actor.scaleY = position.scale
            // Indexes 2 and 1 only get a tilt. Index 0 must be a container with children "color1"
            // to "color3".
            when (index) {
                2 -> {
                    // Tilt within +-60 degrees
                    actor.rotation = RandomUtils.interpolate(-1.0471976f, 1.0471976f)
                }
                1 -> {
                    actor.rotation = RandomUtils.interpolate(-1.0471976f, 1.0471976f)
                }
                else -> {
                    val container = actor as DisplayObjectContainer
                    container.getChildByName("color1")
                        .setColorLight(RandomUtils.randomElement(flowerColors1))
                    container.getChildByName("color2")
                        .setColorLight(RandomUtils.randomElement(flowerColors2))
                    // "color3" takes a color from flowerColors2 half the time, and 0xFFFFFF
                    // otherwise.
                    container.getChildByName("color3")
                        .setColorLight(
                            if (Random2.nextDouble() < 0.5) RandomUtils.randomElement(
                                flowerColors2
                            ) else 0xFFFFFF
                        )
                    // Turns a random fraction of 360 degrees into radians, giving a full-turn
                    // rotation.
                    actor.rotation = (Random2.nextDouble() * 360 * Math.PI / 180).toFloat()
                }
            }
            checkNotNull(flowers).add(actor)
            // The flower is added to the symbol itself and also kept in the list for later color
            // updates.
            this.addChild(actor)
        }
    }

    override fun playSound() {
        if (hippieMode) {
            // The sound name is "hippi-" plus the number from interpolateInt(1, 4), formatted by
            // TextUtil, played at volume 1.
            playSoundAtVolume("hippi-" + TextUtil.formatInt(RandomUtils.interpolateInt(1, 4)), 1f)
        } else {
            super.playSound()
        }
    }

    override fun updateColorTransform() {
        super.updateColorTransform()
        val flowers = flowers ?: return
        val n = flowers.size
        for (i in 0 until n) {
            val actor = flowers[i]
            actor.colorTransform = currentColorTransform
        }
    }

    companion object {
        private val hippoBodyColors = intArrayOf(0xE3D1C0, 0xD3BFA1, 0x98CCE7, 0x98CDB2)
        private val hippoHeartColors = intArrayOf(0x5AE3FC, 0x6991BE, 0x98CCE7, 0xFC8482, 0xE95C5C, 0x95CD69, 0xF5CE92)
        private val flowerColors1 = intArrayOf(0xA0DBEE, 0xA0DBEE, 0xC0BFDF, 0xFCC825, 0xF0C3C3, 0xFCE025)
        private val flowerColors2 = intArrayOf(0xC0BFDF, 0xFFF9C6, 0xFCC825, 0xA0DBEE, 0xF0C3C3, 0xFFE92C, 0xCEEAE7, 0xFFFFFF, 0xFFFFFF)
        private val flowerPositions = arrayOf(
            FlowerPosition(-44f, -37f, 0.75f),
            FlowerPosition(-12f, -35f, 1f),
            FlowerPosition(19f, -34f, 0.65f),
            FlowerPosition(48f, -41f, 0.65f),
            FlowerPosition(72f, -31f, 0.57f)
        )
        private val flowerNames = arrayOf("HippoFlower", "HippoPacific", "HippoHeart")
        private val flowerWeights = floatArrayOf(1.0f, 0.1f, 0.1f)
    }
}
