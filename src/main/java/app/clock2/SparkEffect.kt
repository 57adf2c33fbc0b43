/*
 * Fills its area with sprites that fade in and out while growing, each restarting at a random spot
 * once its progress passes 1. `start` hooks a tick listener onto the context ticker and spawns the
 * first spark. Each tick advances every child's progress, stored in `data`, by elapsed ms over
 * timeLimit. Alpha peaks at peakAlpha at mid-progress, and scale runs from minScale to maxScale.
 * New sprites are spawned at spaced intervals up to maxSparks. A non-negative startDelay counts
 * down as stopTimer, and reaching zero calls `stop`, which unhooks the listener and removes this
 * object from its parent.
 */
package app.clock2

import timer.FrameTicker as Ticker
import services.AppServices
import app.thunder.ColorTransformHelper as LandscapeContext
import app.ui.SizedDisplayObject
import kotlin.math.abs
import kotlin.random.Random
import core.Logger
import rs.lib.mp.pixi.getHeight
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite

class SparkEffect(
    val landscapeContext: LandscapeContext
) : SizedDisplayObject() {

    private lateinit var ticker: Ticker

    private var running = false

    lateinit var sparkSymbol: String

    val timeLimit = 3000L
    val spawnPeriod = 1000L
    var peakAlpha = 0.45f
    var maxSparks = 10
    var minScale = 3f
    var maxScale = 7f
    /**
     * A value of -1 means no automatic stop; otherwise it is the ms until `stop`, copied into
     * stopTimer by `start`.
     */
    var startDelay = -1L
    private val removeOnStop = true
    private var spawnTimer = -1L
    private var stopTimer = -1L

    private val tickListener = object : Listener<Any> {
        private fun onTick(e: Event) {
            val speed = landscapeContext.context.ticker.deltaTime
            // The step is capped at 100 ms, so a long pause cannot jump sparks through their
            // cycle.
            val dtMs = if (speed > 100) 100L else speed.toLong()
            var toRemove: MutableList<DisplayObject>? = null
            children.forEachIndexed { _, child ->
                var progress = (child.data as Float) + dtMs.toFloat() / timeLimit
                if (progress > 1f) {
                    // Once less than timeLimit remains before the stop, expired sparks are removed
                    // instead of recycled. They are collected and removed after the loop, so
                    // children are not changed while being iterated.
                    if (stopTimer != -1L && stopTimer < timeLimit) {
                        if (toRemove == null) {
                            toRemove = ArrayList()
                        }
                        toRemove!!.add(child)
                        return@forEachIndexed
                    }
                    repositionSpark(child as Sprite)
                    progress = 0f
                }
                child.data = progress
                // Worked example: progress 0.25 gives alpha (1 - 0.5) * 0.45 = 0.225 and scale 3 +
                // 4 * 0.25 = 4.
                val alpha = (1f - abs(progress - 0.5f) * 2f) * peakAlpha
                val s = minScale + (maxScale - minScale) * progress
                child.setScaleX(s)
                child.setScaleY(s)
                child.setAlpha(alpha)
            }
            toRemove?.forEach { removeChild(it) }
            if (children.size < maxSparks) {
                // New sparks spawn only while no stop is pending or more than timeLimit remains.
                // With the defaults, one spawns every 1000/10 = 100 ms.
                if (stopTimer == -1L || timeLimit < stopTimer) {
                    if (spawnTimer == -1L) {
                        spawnTimer = spawnPeriod / maxSparks
                    }
                    if (spawnTimer != -1L) {
                        spawnTimer -= dtMs
                        if (spawnTimer < 0L) {
                            spawnTimer = -1L
                            addSpark()
                        }
                    }
                }
            }
            if (stopTimer != -1L) {
                stopTimer -= dtMs
                if (stopTimer <= 0L) {
                    stop()
                }
            }
        }

        override fun onEvent(event: Any) {
            onTick(event as Event)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        if (this.running) {
            stop()
        }
    }

    private fun repositionSpark(sprite: Sprite) {
        // x falls between half the sprite width and the area width minus half the sprite width.
        // Worked example: an area 100 wide and a sprite 10 wide give 5 to 95. y spans the full
        // height.
        val xLimitMin = sprite.getWidth() / 2
        val xLimitMax = getWidth() - sprite.getWidth()
        val rnd = Random.Default
        sprite.setX(xLimitMin + (xLimitMax) * rnd.nextFloat())
        sprite.setY(getHeight() * rnd.nextFloat())
    }

    /**
     * The pivot is centred so scaling grows around the middle. Progress 0 and alpha 0 make a new
     * spark start invisible.
     */
    private fun addSpark() {
        var textures = checkNotNull(AppServices.instance.app.textures.atlas)
        val fxa = textures.createSprite(sparkSymbol)
        val spark = fxa as Sprite
        spark.setColor(0xFFffff)
        spark.setPivotX(spark.getWidth() / 2f)
        spark.setPivotY(spark.getHeight() / 2f)
        spark.setScaleX(getScale())
        spark.setScaleY(getScale())
        repositionSpark(spark)
        spark.data = 0f
        spark.setAlpha(0f)
        addChild(spark)
        Logger.info("spark added, count=" + children.size)
    }

    /**
     * `running` is cleared before removal, so the `doStageRemoved` triggered by the removal does
     * not call `stop` a second time.
     */
    fun stop() {
        running = false
        ticker.signal.removeListener(tickListener)
        if (removeOnStop) {
            parent?.removeChild(this)
        }
    }

    /**
     * The effect must be on a stage, otherwise `checkNotNull` throws.
     */
    fun start() {
        running = true
        stopTimer = startDelay
        checkNotNull(getStage())
        ticker = landscapeContext.context.ticker
        ticker.signal.addListener(tickListener)
        if (children.size < maxSparks) {
            addSpark()
        }
    }
}
