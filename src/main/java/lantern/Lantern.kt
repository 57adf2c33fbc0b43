/*
 * Runs one lantern in a landscape: when attached it finds its body and two lamp containers by
 * name, wraps each lamp in a LanternLamp, and feeds both lamps color tints and wind. onUpdate
 * recomputes a shade tint and a light tint from pseudoZ whenever time, light or air changes, then
 * passes both to the lamps. Wind comes from the parent Lanterns through onWindChanged, and its
 * negated speed becomes each lamp's swing target. onAttachShallow must run before applyColors or
 * applyWind can be called, because the lamps are lateinit, and onDetachShallow stops both lamps.
 */
package lantern

import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import color.ColorTransforms
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.model.landscape.pelsaLix.Egg

class Lantern(pseudoZ: Float, path: String) : LandscapePart(path) {
    /**
     * Both arrays are created once and passed to computeColorTransform on every applyColors call,
     * and the same arrays are then assigned to the body and the lamps.
     */
    private val shadeTint: FloatArray = ColorTransforms.create()
    private val lightTint: FloatArray = ColorTransforms.create()

    private lateinit var leftLamp: LanternLamp
    private lateinit var rightLamp: LanternLamp
    private lateinit var body: Sprite
    var egg: Egg? = null

    init {
        this.pseudoZ = pseudoZ
    }

    private fun applyColors() {
        val container = spriteContainer
        val body = container.getChildByNameOrNull("body") as DisplayObject
        ColorTransformHelper.computeColorTransform(context2, shadeTint, pseudoZ)
        ColorTransformHelper.computeColorTransform(context2, lightTint, pseudoZ, "light")
        body.colorTransform = shadeTint
        leftLamp.update(shadeTint, lightTint)
        rightLamp.update(shadeTint, lightTint)
    }

    private fun applyWind() {
        // The cast means a Lantern only works when its parent is a Lanterns container.
        val lantern = parent as Lanterns
        val windSpeed = -lantern.getWindSpeed()
        leftLamp.getSwing().setTargetAngle(windSpeed)
        rightLamp.getSwing().setTargetAngle(windSpeed)
    }

    override fun onUpdate(delta: TimeDelta) {
        if (!delta.all && !delta.light && !delta.air) return
        applyColors()
    }

    fun onWindChanged() {
        applyWind()
    }

    override fun onAttachShallow() {
        spriteContainer.setInteractive(false)
        val scale = globalScale
        // The lamps sit at mirrored offsets of 30 scaled units, for example -60 and 60 at a global
        // scale of 2, and LanternLamp uses this offset to place its ground light mask.
        val swing = 30f * scale
        val leftContainer = spriteContainer.getChildByName("leftLamp") as DisplayObjectContainer
        val rightContainer = spriteContainer.getChildByName("rightLamp") as DisplayObjectContainer
        leftLamp = LanternLamp(this, leftContainer, -swing)
        rightLamp = LanternLamp(this, rightContainer, swing)

        val body = spriteContainer.getChildByName("body") as Sprite

        this.body = body
        body.setInteractive(false)
        // Only the right lamp is given the egg, so only that lamp can show the egg flame.
        rightLamp.setEgg(this.egg)
        applyWind()
        applyColors()
    }

    override fun onDetachShallow() {
        leftLamp.stop()
        rightLamp.stop()
    }
}
