/*
 * Makes plant sprites sway in the wind as spring-driven sticks. On attach, each grandchild of the
 * part's container becomes a VerticalStick, and the WindModel's change events set every stick's
 * target angle from the wind speed. Weather updates do the same and also retint, while light
 * updates only retint. Layout pins the container to the bottom of the view, with optional scale
 * and left and right offsets. An optional season name shows the plants only in that season.
 */
package app.landscape.effects

import app.thunder.TimeDelta
import app.stick.MathUtils
import app.stick.VerticalStick
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer as DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import color.ColorTransforms
import wind.WindModel
import kotlin.random.Random

class SwayingPlants(symbolName: String): ConfigurationChangeEvent(symbolName) {
    private var offsetY = 0f
    private var sway = 0f
    /**
     * NaN marks leftOffset, rightOffset and scale as unset, so updateLayout leaves those
     * properties alone.
     */
    private var leftOffset = Float.NaN
    private var rightOffset = Float.NaN
    private var scale = Float.NaN
    private val swayItems = ArrayList<VerticalStick>()
    private var windSensor = WindModel()
    private val childItems = ArrayList<VerticalStick>()
    private val eventListener: EventListener<Any?> = EventListener<Any?> {
        sway = computeWind()
        val n = swayItems.size
        for (i in 0..<n) {
            val item = swayItems[i]
            item.setTargetAngle(sway)
        }
    }

    init {
        ownScale = 100f
    }

    /**
     * Gives each stick a random stiffness from 4 up to 12 and a fixed damping of 0.9, so
     * neighbouring plants swing out of step.
     */
    private fun createSwayItem(child: DisplayObject): VerticalStick {
        val item = VerticalStick(child)
        item.setName(child.name)
        item.setStiffness(Random.nextFloat() * 8f + 4f)
        item.setDamping(0.9f)
        return item
    }

    private fun computeWind(): Float {
        val wind = this.windSensor.getSpeed()
        // Sway grows faster than wind speed and leans with it: wind 4 gives 8, wind -4 gives -8.
        // Unknown wind gives no sway.
        return if (java.lang.Float.isNaN(wind)) 0f else Math.signum(wind) * MathUtils.pow(Math.abs(wind), 1.5f)
    }

    private fun clearSwayItems() {
        for (item in swayItems) {
            item.dispose()
        }
        swayItems.clear()
    }

    /**
     * When the part is not playing, its sticks are disabled and reset before the target angle is
     * set. All sticks are tinted for depth 10, as in applyTint.
     */
    private fun applySway() {
        val playing = isPlaying()
        val colorTransform = ColorTransforms.create()
        context.computeColorTransform(colorTransform, 10f)
        for (item in swayItems) {
            item.setEnabled(playing)
            if (!playing) {
                item.reset()
            }
            item.setTargetAngle(sway)
            DisplayUtil.applyColorTransform(item.displayObject, colorTransform)
        }
    }

    private fun applyTint() {
        val colorTransform = ColorTransforms.create()
        context.computeColorTransform(colorTransform, 10f)
        for (item in swayItems) {
            DisplayUtil.applyColorTransform(item.displayObject, colorTransform)
        }
    }

    private fun updateSway() {
        sway = this.computeWind()
        applySway()
    }

    override fun onDisposed() {
        super.onDisposed()
        windSensor.dispose()
    }

    /**
     * Sticks are collected before updateSway, which has nothing to move until they exist.
     */
    override fun onAttached() {
        collectSwayItems()
        updateSway()
        updateSeason()
        invalidateLayout()
    }

    /**
     * The wind sensor is attached to the context before the listener is added, and it plays only
     * while the part plays.
     */
    override fun onAttachShallow() {
        windSensor.attach(context)
        windSensor.onChange.add(this.eventListener)
        windSensor.isPlay = isPlaying()
        super.onAttachShallow()
        invalidatePosition()
    }

    /**
     * Disposes the sticks, which the next onAttached collects again, so repeated attaches do not
     * duplicate them.
     */
    override fun onDetach() {
        clearSwayItems()
        childItems.clear()
    }

    override fun onDetachShallow() {
        windSensor.onChange.remove(this.eventListener)
        super.onDetachShallow()
    }

    /**
     * Every child of the container must be a DisplayObjectContainer or the cast throws. Each of
     * that child's children becomes one stick.
     */
    private fun collectSwayItems() {
        val children = getContainer().children
        val n = children.size
        var i = 0
        while (i < n) {
            val sub = children[i] as DisplayObjectContainer
            val m = sub.children.size
            var j = 0
            while (j < m) {
                val item = createSwayItem(sub.getChildAt(j))
                swayItems.add(item)
                j++
            }
            i++
        }
    }

    override fun onUpdate(delta: TimeDelta) {
        super.onUpdate(delta)
        if (delta.all || delta.season) updateSeason()
        // Full or weather updates recompute sway and tint, while a light-only update retints and
        // returns.
        if (!delta.all && !delta.weather) {
            if (delta.light) {
                applyTint()
            }
            return
        }
        updateSway()
    }

    override fun onLayout() {
        if (!isReady) return
        updateLayout()
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        super.onVisibilityChanged(isVisible)
        var i = 0
        val n: Int = swayItems.size
        while (i < n) {
            swayItems[i].setEnabled(isVisible)
            i++
        }
        windSensor.isPlay = isVisible
    }

    override fun updatePosition() {
        val point = landscapeView.getBasePan(ownScale)
        // Requires a sprite; checkNotNull throws otherwise.
        val dob = checkNotNull(sprite)
        dob.x = point.x
        dob.y = point.y
    }

    /** The sprite tree node that is the plants' picture when the landscape has none at this part's path. */
    var spritePath: String? = null

    /** When set, the plants show only in that season. */
    private var seasonName: String? = null

    fun setSeasonName(value: String?) {
        seasonName = value
        updateSeason()
    }

    /**
     * Without a season name, visibility is left alone. Before the part is ready nothing happens,
     * and onAttached applies it later.
     */
    private fun updateSeason() {
        val season = seasonName ?: return
        if (isReady) requireSprite().isVisible = context.season == season
    }

    /**
     * Falls back to the default sprite when no spritePath is set or the atlas's sprite tree yields
     * nothing for it.
     */
    override fun createDefaultSprite(): DisplayObject? {
        val path = spritePath ?: return super.createDefaultSprite()
        return services.AppServices.instance.assets.landscapeAtlas.spriteTree?.getDisplayObject(path)
            ?: super.createDefaultSprite()
    }

    fun setScale2(value: Float) {
        scale = value
    }

    fun setLeftOffset(leftOffset: Float) {
        this.leftOffset = leftOffset
    }

    fun setRightOffset(rightOffset: Float) {
        this.rightOffset = rightOffset
    }

    fun setOffsetY(offsetY: Float) {
        this.offsetY = offsetY
    }

    override fun updateLayout() {
        val v = landscapeView
        val container = getContainer()
        container.x = 0f
        // A view height of 800, offsetY −50 and global scale 2 put the container at y = 700.
        container.y = v.getViewHeight() + offsetY * getGlobalScale()
        if (!java.lang.Float.isNaN(scale)) {
            container.scale = scale
        }
        if (!java.lang.Float.isNaN(leftOffset)) {
            // Offsets are in unscaled units: leftOffset 30 at global scale 2 moves the left box to
            // x = 60.
            val leftBox = container.getChildByName("container_left_mc")
            leftBox.setX(leftOffset * getGlobalScale())
        }
        if (!java.lang.Float.isNaN(rightOffset)) {
            val rightBox = container.getChildByName("container_right_mc")
            rightBox.setX(rightOffset * getGlobalScale())
        }
    }

    companion object
}
