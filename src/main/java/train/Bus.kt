/*
 * Draws a bus as a passenger-train van. The constructor looks up named parts in the sprite
 * container, sets the size and registers the container. onAttached colors the body, shadow and
 * highlight by distance and tints the glass for day or night. updateVisuals shades the wall by the
 * train's load, shows the doorway covers and adds randomly placed passengers. tick turns the
 * wheels by the distance moved before the base tick, and the door flags set from outside are read
 * by updateVisuals.
 */
package train

import app.thunder.ColorTransformHelper
import color.ColorTransforms
import landscape.LandscapeView3
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import kotlin.random.Random

class Bus(
    train: PassengerTrain,
    private val spriteTree: SpriteTree,
    landscapeView: LandscapeView3,
    dob: DisplayObject,
    private val passengerFactory: PassengerFactory
) : Van(train, landscapeView, dob)  {
    private var leftDoorOpen = false
    private var rightDoorOpen = false
    /**
     * Each cast fails when its named part is absent, so construction needs all of these children.
     */
    private val bodyContainer: DisplayObjectContainer = container.getChildByNameOrNull("body") as DisplayObjectContainer

    private val leftDoorway = bodyContainer.getChildByNameOrNull("leftDoorway") as DisplayObject
    private val rightDoorway = bodyContainer.getChildByNameOrNull("rightDoorway") as DisplayObject
    private val glass = container.getChildByNameOrNull("glass") as DisplayObject
    private val backGlass = container.getChildByNameOrNull("backGlass") as DisplayObject
    private val backWall = container.getChildByNameOrNull("backWall") as DisplayObject
    private val wall = bodyContainer.getChildByNameOrNull("wall") as DisplayObject
    private val top = bodyContainer.getChildByNameOrNull("top") as DisplayObject
    private val label = bodyContainer.getChildByNameOrNull("label") as DisplayObject

    private val bodyColorTransform = ColorTransforms.create()
    private val lightColorTransform = ColorTransforms.create()
    private val glassColorTransform = ColorTransforms.create()

    /**
     * The passenger is inserted at the index of "glass" so it is drawn under the glass; the check
     * throws if there is no glass.
     */
    private fun addPassenger(worldX: Float, worldY: Float, direction: Int) {
        val p = passengerFactory.create()
        p.autodispose = true
        val i = container.getChildIndexByName("glass")
        check(i != -1) { "glass not found in the Carriage" }
        p.setX(worldX)
        p.setY(worldY)
        p.setDirection(direction)
        container.addChildAt(p, i)
    }

    private fun addPassengers() {
        val scale = landscapeView.globalScale
        val speed = (train as PassengerTrain).speed
        // Five seat pairs, 47 units apart, are each filled with probability 0.9*speed. At speed
        // 0.5 each draw succeeds 45% of the time; at speed 0 no seats are filled.
        for (i in 0..4) {
            val passProb = 0.9f * speed
            val random = Random
            if (random.nextFloat() < passProb) {
                // With i = 2 the passenger facing direction 2 sits at 179.65 to 183.65 and the one
                // facing direction 1 at 204 to 208, times scale.
                addPassenger((85.65f + i * 47f + random.nextFloat() * 4f) * scale, -48f * scale, 2)
            }
            if (random.nextFloat() < passProb) {
                addPassenger((114f + i * 47f - random.nextFloat() * 4f) * scale, -48f * scale, 1)
            }
        }
    }

    fun updateVisuals() {
        val loadColorTransform = wall.requestColorTransform()
        val train = train as PassengerTrain
        val load = train.load
        // The wall's brightness follows the train's load directly.
        ColorTransforms.setBrightness(loadColorTransform, load)
        wall.applyColorTransform()
        // A doorway cover shows only while the train moves and that door is closed.
        leftDoorway.visible = !leftDoorOpen && train.isMoving()
        rightDoorway.visible = !rightDoorOpen && train.isMoving()
        train.load
        addPassengers()
    }

    fun setLeftDoorOpen(value: Boolean) {
        leftDoorOpen = value
    }

    fun setRightDoorOpen(value: Boolean) {
        rightDoorOpen = value
    }

    override fun onStopChanged() {
        // Train states 1 and 3 play the applause sound; every other state plays the ouch sound.
        if (train.state == 1 || train.state == 3) {
            playSound("bus_applause", 10f)
        } else {
            playSound("bus_ouch", 10f)
        }
    }

    override fun onAttached() {
        val bodyCt = bodyColorTransform
        val worldZ = worldZ
        val projector = landscapeView.projector
        // The depth relative to the projector's pivot drives the distance coloring.
        val scale = worldZ / projector.pivotZ
        ColorTransformHelper.updateForDistance(context, bodyCt, scale)
        ColorTransformHelper.updateForDistance(context, lightColorTransform, scale, "light")
        bodyContainer.colorTransform = bodyCt
        shadow?.colorTransform = bodyCt
        highlight?.colorTransform = bodyCt
        backGlass.alpha = 0.5f
        backGlass.color = 0x555555
        backWall.color = 0x555555
        val glassCt = glass.requestColorTransform()
        // Night applies a light tint and day a colorize. Either way the result is combined with
        // the light transform into the glass's own transform.
        if (context.light.isDark) {
            ColorTransforms.tint(glassColorTransform, 0x8c7f41, 0.1f)
            ColorTransforms.concat(glassColorTransform, lightColorTransform, glassCt)
        } else {
            ColorTransforms.colorize(glassColorTransform, 0x73898c, 0.3f)
            ColorTransforms.concat(glassColorTransform, lightColorTransform, glassCt)
        }
        glass.applyColorTransform()
    }

    override fun tick(dt: Long) {
        // Both wheels turn by the same angle, opposite in sign to vx, before the base tick runs.
        val dx = -(train.vx * dt) * tickScale
        val wheelFront = wheelFront
        if (wheelFront != null) {
            wheelFront.rotation += dx
        }
        val wheelBack = wheelBack
        if (wheelBack != null) {
            wheelBack.rotation += dx
        }
        super.tick(dt)
    }

    init {
        val s = landscapeView.globalScale
        setWidth(349.55f * s)
        setHeight(14.5f * s)
        top.setColorLight(0x888888)
        label.alpha = 0.8f
        registerDob(container)
    }
}
