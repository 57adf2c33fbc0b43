package ships

import app.gfx.Projector
import app.thunder.ColorTransformHelper
import landscape.LandscapeView3
import ocean.OceanLife
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import sampling.RandomUtils
import util.FloatRange
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * A vessel on the ocean: the picture [vesselName] of the ocean's sprite tree, at a depth
 * (worldZ) in its [info]'s range, drawn smaller and nearer the horizon the farther it is. Once
 * started it sails across the view at its speed, the way it faces, from where its spawn mode puts
 * it; when it has left the view it exits and is disposed.
 */
open class VesselBase(val oceanLife: OceanLife, val vesselName: String, val info: VesselInfo) :
    LandscapeActor(oceanLife.landscapeView, DisplayContainer()) {

    protected val picture: DisplayObject
    private val pictureWidth: Float
    private var ready = false
    private var spawnMode: SpawnMode? = null
    private var entryX = 0f
    private var exitX = 0f
    private var crossingFitted = false

    var isStarted = false
        private set

    private val changeListener = EventListener<Event?> { applyLight() }

    init {
        name = vesselName
        autodispose = true
        direction = if (Random.nextFloat() < 0.5f) 1 else 2
        val holder = content as DisplayContainer
        picture = checkNotNull(oceanLife.spriteTree.findSprite(vesselName)) { "vessel $vesselName missing" }
        holder.addChild(picture)
        val size = Point2()
        DisplayUtil.measureBounds(picture, size)
        pictureWidth = size.x
        // The hull sits its draft deep, the bow drawn a little ahead; below the waterline only
        // belowWaterHeight stays visible.
        picture.y += info.depressionAngle
        picture.x += info.frontDrawDiff * size.x
        val big = 100000f
        holder.clipRect = Rect2(-big, -big, 2 * big, big + info.belowWaterHeight)
        ready = true
        worldZ = RandomUtils.sampleRange(info.zRange)
    }

    /** Vessels keep their own perspective; the view's projector is not used. */
    override fun setProjector(value: Projector?) {
        super.setProjector(null)
    }

    override val isWorldPositioned: Boolean
        get() = true

    /** How large the vessel is drawn at its depth. */
    val depthScale: Float
        get() = FOCAL / max(worldZ, 1f)

    protected val vectorScale: Float
        get() = landscapeView.getGlobalScale()

    override fun onWorldChange() {
        if (ready) {
            val s = depthScale
            scale = vectorScale * s
            val y = EYE_HEIGHT * vectorScale * s
            if (worldY != y) worldY = y
        }
        super.onWorldChange()
    }

    fun setSpawnMode(mode: SpawnMode) {
        spawnMode = mode
    }

    /** Speed (px a second at depth [FOCAL] and vector scale 1), the way it faces. */
    protected open fun speed(): Float = info.height

    fun start() {
        if (isStarted) return
        isStarted = true
        isVisible = true
        doStart()
        computeCrossing()
        when (spawnMode) {
            SpawnMode.LANDSCAPE -> worldX = entryX + (exitX - entryX) * Random.nextFloat()
            SpawnMode.OFFSCREEN_INSTANT, SpawnMode.OFFSCREEN_LANDSCAPE -> worldX = entryX
            SpawnMode.OFFSCREEN_DELAYED -> worldX = entryX - (exitX - entryX) * 0.5f
            null -> {}
        }
        vx = directionSign * speed() * vectorScale * depthScale
        // The pictures face right: a vessel going left is mirrored.
        isFlipX = vx < 0
    }

    protected open fun doStart() {
    }

    private fun computeCrossing() {
        val p = parent
        var width = oceanLife.context.model.viewportWidth().toFloat()
        if (width <= 0f) width = landscapeView.getViewWidth() * vectorScale
        var left = 0f
        var right = width
        if (p != null) {
            val a = p.globalToLocal(Point2(0f, 0f), Point2()).x
            val b = p.globalToLocal(Point2(width, 0f), Point2()).x
            left = min(a, b)
            right = max(a, b)
        }
        val margin = pictureWidth * scale / 2f + info.spawnDistance * vectorScale
        if (directionSign * speed() >= 0) {
            entryX = left - margin
            exitX = right + margin
        } else {
            entryX = right + margin
            exitX = left - margin
        }
    }

    /** The time (s) the vessel takes to cross the view. */
    fun halfWidth(): Float {
        val v = abs(vx)
        return if (v == 0f) computeSpacing(landscapeView, info) else abs(exitX - entryX) / v
    }

    /** How much of its crossing the vessel has done, 0..1. */
    fun fraction(): Float {
        val d = exitX - entryX
        return if (d == 0f) 0f else ((worldX - entryX) / d).coerceIn(0f, 1f)
    }

    override fun doTick(dtMs: Long) {
        super.doTick(dtMs)
        if (isStarted && !crossingFitted) {
            // The vessels of the ocean's first attach start before the view fits its horizon
            // container: their way is worked out again in the fitted one, at the same share of it.
            crossingFitted = true
            val share = (worldX - entryX) / (exitX - entryX)
            computeCrossing()
            worldX = entryX + (exitX - entryX) * share
        }
        if (isStarted && !isExited && fraction() >= 1f) exited()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        context.onChange.add(changeListener)
        applyLight()
    }

    override fun doStageRemoved() {
        context.onChange.remove(changeListener)
        super.doStageRemoved()
    }

    private fun applyLight() {
        val ct = content.requestColorTransform()
        ColorTransformHelper.applyTint(context, ct, worldZ)
        content.applyColorTransform()
    }

    companion object {
        /** The depth at which a vessel is drawn at its own size. */
        const val FOCAL = 500f

        /**
         * The eye's height over the water (vector units): how far below the horizon the water at
         * FOCAL lies. The water at depth 50, the nearest a sea animal comes, lies 160 below the
         * horizon, within the ocean's 200 high landscape.
         */
        const val EYE_HEIGHT = 16f

        enum class SpawnMode {
            /** Somewhere along its way across the view, already in sight. */
            LANDSCAPE,
            /** Just outside the view, coming in at once. */
            OFFSCREEN_INSTANT,
            /** Farther outside, coming in later. */
            OFFSCREEN_DELAYED,
            /** Outside the landscape's edge. */
            OFFSCREEN_LANDSCAPE
        }

        /**
         * What is known of a kind of vessel: [width] is the time (s) between two of them
         * ([spawnInterval]), [height] their speed, [zRange] their depths; [zMod] how their depth
         * bends their course, [depressionAngle] the draft of the hull in the picture,
         * [belowWaterHeight] how much of the picture below the waterline shows, [frontDrawDiff]
         * how far (share of the width) the picture is drawn ahead.
         */
        open class VesselInfo(
            val width: Float,
            val height: Float,
            var zRange: FloatRange,
            val zMod: Float,
            val depressionAngle: Int,
            val belowWaterHeight: Int,
            val frontDrawDiff: Float
        ) {
            private var distance = 100f

            /** How far outside the view (vector units) a vessel starts and ends. */
            val spawnDistance: Float
                get() = distance

            val spawnInterval: Float
                get() = width

            fun setSpawnDistance(value: Float) {
                distance = value
            }
        }

        /** The time (s) a vessel of [info] takes to cross [landscapeView] at its middle depth. */
        @JvmStatic
        fun computeSpacing(landscapeView: LandscapeView3, info: VesselInfo): Float {
            val w = landscapeView.getViewWidth().let { if (it <= 0) 1000f else it.toFloat() }
            val z = max((info.zRange.min + info.zRange.max) / 2f, 1f)
            val speed = abs(info.height) * FOCAL / z
            return if (speed == 0f) w else w / speed
        }
    }
}
