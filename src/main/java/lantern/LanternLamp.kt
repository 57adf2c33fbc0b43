/*
 * Drives one lamp of a Lantern: a VerticalStick swings a display object toward the target angle
 * the Lantern sets, and a ground light mask sits beneath it. Each update call decides what is
 * shown. On notable date 2 a HeartLantern sprite replaces the lamp container, and when the feature
 * is enabled and allowed and an egg is set, a LanternFlame inside its own pivot container is
 * added. These extras are created the first time they are needed and removed once their condition
 * ends. update then switches the lit and unlit pieces by lamp state and applies the tints, and
 * stop undoes all of this on detach.
 */
package lantern

import app.stick.VerticalStick
import app.pelsalix.LanternFlame
import kotlin.math.PI
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.landscape.pelsaLix.Egg

class LanternLamp(private val lantern: Lantern, private val container: DisplayObjectContainer, private val offsetX: Float) {
    private val swing: VerticalStick = VerticalStick(container)

    /**
     * If egg hunt is running and lamp is part of an egg use this.
     */
    private var egg: Egg? = null
    private var flame: LanternFlame? = null

    /**
     * If holiday hearts special is active use this sprite instead of the lantern.
     */
    private var heartSprite: DisplayObject? = null

    /**
     * Light/shadow on ground below lantern.
     */
    private var lightMask: DisplayObject? = null
    private val bounds = Point2()

    init {
        // Stiffness is picked between 5.6 and 8 (0.7 to 1.0 times 8), so two lamps of one lantern
        // usually get different stiffness.
        swing.setStiffness((.7f + .3f * Random.nextFloat()) * 8)
        swing.setDamping(.98f)
        // This runs in the constructor, so the container must already have a parent with a child
        // named body, or checkNotNull throws.
        createLightMask()
    }

    private fun createLightMask() {
        val mask = checkNotNull(lantern.findSprite("LanternGroundLightMask"))
        mask.alpha = 0.3f
        mask.name = "ground_light_mask_${container.name}"
        val parent = checkNotNull(container.parent)
        val body = checkNotNull(parent.getChildByNameOrNull("body"))

        DisplayUtil.measureBounds(body, bounds)
        // For example, with body.x 10, bounds.x 100 and offsetX -60, mask.x is 10 + 50 - 60 = 0.
        mask.x = body.x + bounds.x / 2f + offsetX
        mask.y = bounds.y
        // Index 0 puts the mask below every other child of the lantern.
        parent.addChildAt(mask, 0)
        this.lightMask = mask
    }

    private fun removeLightMask() {
        lightMask?.parent?.removeChild(lightMask!!)
    }

    fun stop() {
        container.rotation = 0f
        swing.dispose()
        removeLightMask()
        heartSprite?.let { it.parent?.removeChild(it) }
        heartSprite = null
        // The flame is removed through its pivot container, which is its parent.
        flame?.parent?.let { it.parent?.removeChild(it) }
        flame = null
    }

    fun getSwing(): VerticalStick {
        return swing
    }

    fun setEgg(egg: Egg?) {
        this.egg = egg
    }

    fun update(shadeTint: FloatArray, lightTint: FloatArray) {
        val notableDate = lantern.context2.getDayInfo().isNotableDate(2)
        val egg = egg
        val pelsaLix = lantern.context2.pelsaLix
        val hasLantern = pelsaLix.isEnabled() && lantern.context2.isPelsaLixAllowed() && egg != null

        // hide lantern if we're using a replacement sprite
        container.visible = !(notableDate || hasLantern)

        // manage replacement lantern for holiday theme
        var swingSprite: DisplayObject = container
        if (notableDate) {
            val existing = heartSprite
            if (existing == null) {
                val sprite = checkNotNull(lantern.findSprite("HeartLantern"))
                container.parent?.addChild(sprite)
                heartSprite = sprite
            }
            if (heartSprite != null) {
                val sprite = heartSprite!!
                sprite.x = container.x
                sprite.y = container.y
                swingSprite = sprite
            }
        }

        val hs = heartSprite
        // The heart sprite is dropped once the date no longer applies, and it is taken from the
        // container's parent, where it was added.
        if (hs != null && !notableDate) {
            if (hs.parent != null) {
                container.parent?.removeChild(hs)
            }
            heartSprite = null
        }

        // manage egg anchored lantern flame for egg hunt
        if (hasLantern) {
            checkNotNull(egg)
            val existing = flame
            if (existing == null) {
                val flame = LanternFlame(egg, lantern.landscapeView)
                val pivot = DisplayObjectContainer()
                pivot.addChild(flame)
                container.parent?.addChild(pivot)
                // Scale (0.65 of the global scale), a half-turn rotation and distance are set only
                // when the flame is created.
                flame.setScale(lantern.globalScale * .65f)
                flame.setRotation(PI.toFloat())
                flame.setDistanceMeters(lantern.pseudoZ)
                this.flame = flame
            }

            // The pivot follows the container on every update, 2 scaled units lower, so at a
            // global scale of 2 it sits 4 below.
            flame!!.parent!!.x = container.x
            flame!!.parent!!.y = container.y + 2 * lantern.globalScale
        } else {
            val existing = flame
            if (existing != null) {
                container.parent?.removeChild(existing.parent!!)
                flame = null
            }
        }

        // update swing DisplayObject
        swing.setDisplayObject(swingSprite)

        val lit = lantern.context2.light.isLampOn()
        val body = container.getChildByNameOrNull("body")
        val glow = container.getChildByNameOrNull("glow")
        val lightOn = container.getChildByNameOrNull("light_on")
        val lightOff = container.getChildByNameOrNull("light_off")
        // light_on, light_off and body are required children, while glow is optional and skipped
        // when absent.
        checkNotNull(lightOn)
        checkNotNull(lightOff)
        checkNotNull(body)
        lightOn.visible = lit
        lightOff.visible = !lit
        body.colorTransform = shadeTint
        glow?.visible = lit
        if (lit) {
            lightOn.colorTransform = lightTint
            glow?.colorTransform = lightTint
        } else {
            lightOff.colorTransform = shadeTint
        }

        // Ground light shows only when the lamp is on and no heart sprite replaces it.
        lightMask?.setVisible(lit && !notableDate)
    }
}
