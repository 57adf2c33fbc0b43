/*
 * Drives one vehicle along a street lane: it is given a lane or picks one, places itself on it,
 * moves across the view and recolours itself for depth and for day or night lighting.
 * applyLocation ties the actor to a lane, registers it with the world and with the lane's actor
 * list, and sets its direction, depth, scale and start x; doDispose undoes those links. Per-frame
 * code in a subclass can call approachSpeed to ease vx toward a target and moveForward to shift
 * screenX, turn the wheels and detect leaving the view. The headlight, its ground mask and the
 * headlight offset are scaled by globalScale times baseScale, and updateHeadLightPosition keeps
 * the mask under the light.
 */
package app.street.actor

import color.ColorTransforms
import core.DebugFlags
import core.Direction
import util.FloatRange
import kotlin.math.abs
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import sampling.RandomUtils
import sound.ActorSoundLoop
import welrivex.Lane
import welrivex.WelriVex
import welrivex.StreetLocation
import traffic.CarStreet

abstract class TrafficActor(
    val welriVex: WelriVex,
    symbolName: String,
    private val baseScale: Float
) : WheeledActor(welriVex.landscapeView, welriVex.getActorsSpriteTree().getChildByName(symbolName) as DisplayObject, baseScale) {
    /**
     * Kept in step with that lane's actors list by applyLocation and doDispose.
     */
    var route: Lane? = null

    var soundNames: Array<String>? = null
    var defaultSoundNames: Array<String>? = null

    /**
     * Stays -1 until set; updateColors passes it to ColorTransforms.setColorIndex for colorLayer,
     * and passes colorIndex2 for colorLayer2.
     */
    var colorIndex: Int = -1
    var colorIndex2: Int = -1

    protected var stepSize: Float = Float.NaN

    protected var tempTransform = ColorTransforms.identity()
    @get:JvmName("colorTransformValue") @set:JvmName("colorTransformSet") protected var colorTransform = ColorTransforms.identity()
    protected var lightTransform = ColorTransforms.identity()
    private val bounds: FloatRange
    private var groundLightMask: DisplayObject? = null
    private var headLight: DisplayObject? = null
    private var bodyObject: DisplayObject? = null
    private var frontObject: DisplayObject? = null
    private var backObject: DisplayObject? = null
    private var colorLayerObject: DisplayObject? = null
    private var colorLayer2Object: DisplayObject? = null

    protected var headLightOn: Boolean = false
    private var headLightOffset: Point2? = null
    @get:JvmName("widthValue") @set:JvmName("widthSet") protected var width: Float = Float.NaN
    private val tempPoint = Point2()
    private var soundLoop: ActorSoundLoop? = null
    


    init {
        // The name is the sprite name plus the counter shared by all traffic actors, so a symbol
        // named X yields X-0, then X-1.
        name = content.name + "-" + nameCounter
        nameCounter++
        width = DisplayUtil.getWidth2(content)
        vx = 0f
        setProjector(welriVex.landscapeView.projector)
        setZOrderUpdateEnabled(true)
        var globalScale: Float = landscapeView.globalScale
        // The default scale range is 0.08 to 0.15 times globalScale, so 0.16 to 0.3 when
        // globalScale is 2; applyLocation and initScale draw a NaN scale from it.
        this.bounds = FloatRange(defaultSize.min * globalScale, defaultSize.max * globalScale)
        stepSize = globalScale * 0.0001f

        // The actor may run 500 scaled pixels past either side of the view before moveForward
        // counts it as gone; with globalScale 2 and a view 800 wide, x runs from -1000 to 1800.
        edgeOffset = globalScale * 500
        // These named parts are optional; any of them may be null, and updateColors skips the null
        // ones.
        bodyObject = container.getChildByNameOrNull("body")
        frontObject = container.getChildByNameOrNull("front")
        backObject = container.getChildByNameOrNull("back")
        colorLayerObject = container.getChildByNameOrNull("colorLayer")
        colorLayer2Object = container.getChildByNameOrNull("colorLayer2")
    }

    /**
     * Adds the HeadLight symbol at x, y scaled by globalScale times baseScale, plus a ground mask
     * at half alpha when the sprite tree has one; updateColors shows both only at night.
     */
    protected fun addHeadLight(x: Float, y: Float) {
        val globalScale: Float = landscapeView.globalScale * baseScale
        val light = welriVex.getActorsSpriteTree().getChildByName("HeadLight") as DisplayObject
        light.x = x * globalScale
        light.y = y * globalScale
        light.name = "head_light"
        headLight = light
        addChild(light)
        var mask = welriVex.getActorsSpriteTree().getChildByName("GroundHeadLightMask")
        if (mask != null) {
            mask.name = "ground_light_mask"
            mask.setAlpha(0.5f)
            addChild(mask)
        }
        groundLightMask = mask
    }

    /**
     * Maps lane x to screen x for applyLocation; it returns its input unchanged unless a subclass
     * overrides it.
     */
    protected open fun mapScreenX(screenX: Float): Float = screenX

    override fun doDispose() {
        // Detaches the ground mask, leaves the lane's actor list and disposes the sound loop, all
        // before the base dispose.
        groundLightMask?.let {
            it.parent?.removeChild(it)
            groundLightMask = null
        }
        route?.let {
            it.actors.remove(this)
            route = null
        }
        soundLoop?.let {
            it.dispose()
            soundLoop = null
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Wheels are looked up here, once the actor is on stage; rotating parts are chosen only if
        // the wheel radius was set before this call.
        findWheels(container)
    }

    /**
     * abs keeps the width positive for a mirrored actor with a negative scaleX.
     */
    fun getWidth(): Float = width * abs(scaleX)

    fun getBounds(): FloatRange = bounds

    override fun isPlay(): Boolean = super.isPlay()

    override fun onTapped() {
        playRandomSound()
    }

    protected fun playSound(name: String?) {
        playSoundWithVolume(name, 1f)
    }

    fun playSoundWithVolume(name: String?, volume: Float) {
        // A null name falls back to a random default name; when both are null, nothing plays.
        val soundName = name ?: defaultSoundNames?.let { RandomUtils.randomElement(it) } ?: return
        startSound(soundName, volume)
    }

    private fun playRandomSound() {
        // A null soundNames passes null here, so a tap then plays one of the default sounds.
        playSound(soundNames?.let { RandomUtils.randomElement(it) })
    }

    protected fun setBoundsSize(w: Float, h: Float) {
        val globalScale: Float = landscapeView.globalScale
        // Both values are scaled by globalScale before bounds.set; later draws of a NaN scale use
        // the new range.
        bounds.set(w * globalScale, h * globalScale)
    }

    fun pickRandomLane(): Lane {
        var carStreets = welriVex.getCarStreetIndices()
        val rnd = Random.Default
        // nextFloat stays below 1, so with 3 indices a draw of 0.7 gives 2.1 and index 2; this
        // needs at least one index, and the road it names must be a CarStreet.
        val i = rnd.nextFloat() * welriVex.getCarStreetIndices().size
        var index = carStreets.get(i.toInt())
        var carStreet = welriVex.getRoads().get(index) as CarStreet
        var lanes = carStreet.lanes
        var pickFirst = true
        // With exactly two lanes, each has even odds; any other count always takes lane 0.
        if (lanes.size == 2 && !(rnd.nextFloat() < 0.5)) {
            pickFirst = false
        }
        return lanes[if (pickFirst) 0 else 1]
    }

    fun randomiseLocation(reverse: Boolean, lane: Lane? = null) {
        val position = StreetLocation()
        position.setLane(lane ?: pickRandomLane())
        // reverse starts the actor at an edge through anchor 1; otherwise x is drawn uniformly
        // between leftEdge and rightEdge.
        if (reverse) {
            position.setAnchor(1)
        } else {
            position.posX = leftEdge + (rightEdge - leftEdge) * Random.nextFloat()
        }
        applyLocation(position)
    }

    fun applyLocation(loc: StreetLocation) {
        // The location must carry a lane, or this throws.
        val lane = loc.getLane() ?: error("Required value was null.")
        var posX = loc.posX
        var anchor = loc.getAnchor()
        var posZ = loc.posZ

        // Applying the current lane again changes nothing, not even x or depth.
        if (this.route === lane) return

        // The actor leaves the old world and lane lists before joining the new ones, so it is not
        // listed twice.
        route?.let {
            welriVex.removeActor(this)
            it.actors.remove(this)
        }
        route = lane
        if (scale.isNaN()) {
            scale = RandomUtils.randomInRange(bounds)
        }

        var rnd = Random.nextFloat()
        // A NaN posZ gives a random depth in the lane's z range; with minZ 10, maxZ 20 and rnd 0.3
        // the depth is 13.
        worldZ = if (posZ.isNaN()) lane.minZ + (lane.maxZ - lane.minZ) * rnd else posZ
        var direction = lane.direction
        // With trafficSide 1 the lane's direction is mirrored, unless either debug flag turns this
        // off.
        if (!DebugFlags.directionLocked && !DebugFlags.mirrorDisabled && welriVex.trafficSide == 1) {
            direction = Direction.mirror(direction)
        }
        this.direction = direction
        // Anchors 1 and 2 start at the right edge, and anchor 1 with direction 2 starts at the
        // left edge instead; any other anchor keeps posX.
        if (anchor == 1 || anchor == 2) {
            posX = rightEdge
            if (anchor == 1 && direction == 2) {
                posX = leftEdge
            }
        }
        screenX = mapScreenX(posX)
        updateHeadLightPosition()
        // Position and headlight are set before the actor joins the world and the lane, and the
        // colours then use the new worldZ.
        welriVex.addActor(this)
        lane.actors.add(this)
        updateColors()
    }

    protected fun setHeadLightOffset(x: Float, y: Float) {
        var globalScale: Float = landscapeView.globalScale
        val state = baseScale
        globalScale *= state
        if (headLightOffset == null) {
            headLightOffset = Point2()
        }
        // The offset is stored in the same scaled units as the headlight's x and y, because
        // updateHeadLightPosition adds the two.
        headLightOffset?.x = x * globalScale
        headLightOffset?.y = y * globalScale
    }

    protected fun setWidth(value: Float) {
        // The value is in vector units; the stored width is already scaled, and getWidth applies
        // only the scaleX factor.
        width = value * (landscapeView.globalScale * baseScale)
    }

    protected fun moveForward(dt: Float) {
        // With vx 0.1 and dt 16, dx is 1.6; when the actor heads left (sign -1), screenX falls by
        // 1.6.
        val dx = vx * dt
        val sign = directionSign
        val outsideX = screenX + dx * sign

        screenX = outsideX
        // The wheels turn by dx times invRadius; the rotated parts stay null unless a radius was
        // set before findWheels ran.
        val dphi = dx * invRadius
        rotatedPart1?.let {
            it.rotation += dphi
        }
        rotatedPart2?.let {
            it.rotation += dphi
        }
        updateHeadLightPosition()
        // Exit fires only past the edge the actor is heading toward; a sign of 0 never exits.
        if (sign > 0f && outsideX > rightEdge || sign < 0f && outsideX < leftEdge) {
            exited()
        }
    }

    protected fun approachSpeed(dt: Float, targetVx: Float, accel: Float) {
        var v = vx
        // A NaN target, or a speed already at the target, leaves vx as it is.
        if (targetVx.isNaN() || v == targetVx) {
            return
        }
        var add = if (v < targetVx) accel else -accel
        var dv = add * dt
        var nextV = v + dv
        // With v 0, target 0.2, accel 0.001 and dt 16, nextV is 0.016 and is kept; from v 0.19,
        // nextV 0.206 would overshoot, so vx snaps to 0.2. A zero accel or dt snaps to the target
        // at once.
        if ((targetVx - nextV) * dv > 0) {
            vx = nextV
        } else {
            vx = targetVx
        }
    }

    // Places the ground light mask under the head light, in the mask parent's coordinates.
    private fun updateHeadLightPosition() {
        // All three must exist; without both addHeadLight and setHeadLightOffset this does
        // nothing.
        val light = headLight ?: return
        val offset = headLightOffset ?: return
        val mask = groundLightMask ?: return
        val point = tempPoint
        point.x = light.x + offset.x
        point.y = light.y + offset.y
        val globalPoint = localToGlobal(point, point)
        // The mask must have a parent, or this throws; addHeadLight adds it to this actor.
        val parent = mask.parent ?: error("Required value was null.")
        val localPoint = parent.globalToLocal(globalPoint, globalPoint)
        mask.x = localPoint.x
        mask.y = localPoint.y
    }

    open fun initScale() {
        // Uses the same draw from bounds as applyLocation, and keeps any scale already set.
        if (scale.isNaN()) {
            scale = RandomUtils.randomInRange(bounds)
        }
    }

    override fun setPlay(v: Boolean) {
        super.setPlay(v)
        // The sound loop is paused whenever play is off, then refreshed.
        soundLoop?.let {
            it.setPaused(!v)
            it.refresh()
        }
    }

    override fun updateColors() {
        val colorHelper = landscapeView.colorHelper
        // Night turns the headlights on; the depth worldZ / zoom selects both the body transform
        // and its "light" variant.
        headLightOn = colorHelper.lighting.isNight()
        val z = worldZ / landscapeView.projector.zoom
        colorHelper.fillColorTransform(colorTransform, z)
        colorHelper.fillColorTransform(lightTransform, z, "light")
        bodyObject?.let {
            it.colorTransform = colorTransform
        }
        frontObject?.let {
            it.colorTransform = colorTransform
        }
        backObject?.let {
            it.colorTransform = colorTransform
        }
        wheel1?.let {
            it.colorTransform = colorTransform
        }
        wheel2?.let {
            it.colorTransform = colorTransform
        }
        colorLayerObject?.let {
            // The colour layers mix their palette index with the depth transform in tempTransform,
            // one object used by both layers.
            ColorTransforms.setColorIndex(tempTransform, colorIndex)
            ColorTransforms.mix(tempTransform, colorTransform)
            it.colorTransform = tempTransform
        }
        colorLayer2Object?.let {
            ColorTransforms.setColorIndex(tempTransform, colorIndex2)
            ColorTransforms.mix(tempTransform, colorTransform)
            it.colorTransform = tempTransform
        }
        headLight?.let {
            it.visible = headLightOn
            // At night the headlight uses the light variant; in daytime it is hidden.
            it.colorTransform = if (headLightOn) lightTransform else colorTransform
        }
        // Rear light and shadow are looked up by name on every call.
        container.getChildByNameOrNull("rear_light")?.let {
            it.colorTransform = lightTransform
        }
        container.getChildByNameOrNull("shadow")?.let {
            it.colorTransform = colorTransform
        }
        groundLightMask?.let {
            it.visible = headLightOn
            it.colorTransform = lightTransform
        }
    }

    /** The speed the actor accelerates or brakes to (px a ms); NaN keeps the current speed. */
    var targetSpeed: Float = Float.NaN

    /** The moving state: 0 driving, 1 stopped, 2 exited. */
    fun moveState(): Int = state

    /** Wheel radius, vector units. */
    protected fun setRadius(value: Float) {
        // Goes through the WheeledActor setter, which scales the value and sets invRadius.
        wheelRadius = value
    }

    /**
     * Long overload for callers that hold integer milliseconds.
     */
    protected fun moveForward(dt: Long) = moveForward(dt.toFloat())

    companion object {
        // Shared by all traffic actors, so names stay distinct across subclasses.
        private var nameCounter = 0
        private val defaultSize = FloatRange(0.08f, 0.15f)
    }


}
