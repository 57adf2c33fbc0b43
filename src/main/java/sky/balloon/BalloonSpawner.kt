/*
 * Spawns balloon actors into the parent's container, inside a rectangle worked out from the sky
 * model's size and, optionally, a band of heights above the tree tops or the horizon. On attach it
 * sets up the projector, computes that area, has a 10% chance of placing one balloon, and arms a
 * fiesta timer with a random delay. Each timer tick sends one balloon in from the windward edge
 * and re-arms the timer. A listener on each balloon's disposal keeps balloonCount matched to the
 * live balloons, and a manual "fiesta" is refused when that count is above 5. Sky model changes to
 * all or size rebuild the area.
 */
package sky.balloon

import app.gfx.Projector
import teltebex.RenderOptions
import util.FloatRange
import core.Logger
import landscape.LandscapePart
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import sampling.RandomUtils
import services.AppServices
import timer.CountdownTimer
import kotlin.math.abs
import kotlin.random.Random

class BalloonSpawner(name: String, anchorName: String) : LandscapePart(name, anchorName) {
    /**
     * Goes up in createBalloon and down when a balloon fires onDisposed. spawnFiesta reads it to
     * limit crowding.
     */
    private var balloonCount = 0
    private lateinit var balloonFactory: BalloonFactory
    /**
     * Set only by placeBalloon, so fiesta balloons from spawnFallingBalloon never become the last
     * balloon.
     */
    private var lastBalloon: Balloon? = null
    @JvmField
    var worldZRange: FloatRange = FloatRange(600f, 1200f)
    @JvmField
    var positionProvider: PositionProvider = PositionProvider(this)

    private var projector = Projector()
    /**
     * The delay is overwritten by scheduleFiesta before every start.
     */
    private val fiestaTimer = CountdownTimer(1000, 1)
    /**
     * NaN means no offset has been given and the area is not stretched.
     */
    private var screenOffset: Float = Float.NaN
    /**
     * Updated in place and never replaced, so the Rect2 handed out by getBalloonArea always
     * reflects the latest layout.
     */
    private val balloonArea = Rect2(0f, 0f, 200f, 200f)

    private val skyListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = (value as DeltaEvent).delta as RenderOptions

            // Only full or size changes move the area, and other sky model changes are ignored.
            if (!(delta.all || delta.size)) return

            updateBalloonArea()
        }
    }

    private val timerListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // scheduleFiesta re-checks canSpawnBalloon, so the timer stops once conditions turn
            // bad.
            spawnBalloon(true)
            scheduleFiesta()
        }
    }

    private val balloonDisposeListener = object : EventListener<Actor2dEvent?> {
        override fun onEvent(value: Actor2dEvent?) {
            ((value as Actor2dEvent).actor as ActorObject).onDisposed.remove(this)
            balloonCount--
        }
    }

    override fun onInit() {
        balloonFactory = BalloonFactory(context)
    }

    /**
     * True only when playing, |wind| is between 2 and 15 inclusive, there is no precipitation, the
     * temperature is at least -15 and it is daytime. A wind of -3 passes because the sign is
     * dropped.
     */
    private fun canSpawnBalloon(): Boolean {
        val windSpeed = context.windSpeed
        var canSpawn = isPlaying()
        if (abs(windSpeed) < 2f || abs(windSpeed) > 15f) canSpawn = false

        val weather = context.momentModel.weather
        if (weather.sky.precipitation.isPrecipitation()) canSpawn = false
        if (weather.temperature.getValue() < -15f) canSpawn = false
        if (!context.isDaytime) canSpawn = false

        return canSpawn
    }

    private fun updateBalloonArea() {
        val skyModel = landscapeView.getSkyModel()
        val area = balloonArea
        area.x = 0f
        area.y = 0f
        // The area starts as the sky model's size, the screen's pixels in landscape space. It is
        // then mapped into the parent container's coordinates.
        area.width = skyModel.width
        area.height = skyModel.height
        // Landscape-local, then global, then the parent container's local space. Each conversion
        // writes back into the same Rect2.
        val globalArea = landscape.rectLocalToGlobal(area, area)
        // Needs a parent, so it may only run while attached. setTreeTopY, setWidth and
        // setScreenOffset check attached for this reason.
        val host = parent ?: throw IllegalStateException("Required value was null.")
        val localArea = host.getContainer().rectGlobalToLocal(globalArea, globalArea)
        val viewOffset = landscapeView.verticalOffset
        // stretch the area by the difference between the given offset and the view's own
        if (!screenOffset.isNaN()) localArea.height = localArea.height + (screenOffset - viewOffset)
        if (!fixedWidth.isNaN()) localArea.width = fixedWidth
        // Without a height range the area stays sky-sized. Otherwise its y and height are replaced
        // below.
        val heights = heightRange ?: return
        val s = getGlobalScale()
        // The base is the tree-top row if one was set, or else the horizon mapped into the
        // container's space.
        val base = if (treeTopY.isNaN()) host.getContainer().globalToLocal(Point2(0f, landscapeView.getHorizonY())).y else treeTopY
        // With base 500, heights 100 to 300 and scale 2, y = -100 and height = 400, so the band
        // runs from 500-600 to 500-200.
        localArea.y = base - heights.max * s
        localArea.height = (heights.max - heights.min) * s
    }

    /** Heights (px over [setTreeTopY] or the horizon, at scale 1) the balloons fly at; null: the sky area's. */
    var heightRange: FloatRange? = null
    private var treeTopY = Float.NaN

    /** The screen row of the tree tops the balloons rise over. */
    fun setTreeTopY(value: Float) {
        treeTopY = value
        // While detached the value is only stored, and onAttachShallow applies it.
        if (attached) updateBalloonArea()
    }

    /** A fixed width of the balloon area (the parent's units); NaN (the default) takes the sky's. */
    private var fixedWidth = Float.NaN

    fun setWidth(value: Float) {
        fixedWidth = value
        if (attached) updateBalloonArea()
    }

    private fun maybeSpawnBalloon() {
        // One 10% roll per attach, passing only when spawning conditions hold.
        if (!context.isDaytime || !canSpawnBalloon() || Random.nextFloat() >= 0.1) return
        spawnBalloon(false)
    }

    private fun createBalloon(): Balloon {
        // Throws if the landscape atlas has no sprite tree loaded.
        val spriteTree = AppServices.instance.assets.landscapeAtlas.spriteTree
            ?: throw IllegalStateException("Required value was null.")
        val view = spriteTree.getDisplayObject("YoBalloon") as DisplayContainer

        balloonFactory.setup(view)
        val balloon = Balloon(this, view)
        // Counted at creation. Every path that creates a balloon goes through here, so the dispose
        // listener balances it.
        balloonCount++
        balloon.onDisposed.add(balloonDisposeListener)
        balloon.setProjector(projector)
        balloon.autodispose = true
        balloon.exitWhenOffscreen = true
        balloon.driftWithWind = true
        return balloon
    }

    private fun placeBalloon(x: Float, y: Float) {
        val balloon = createBalloon()
        balloon.setScreenX(x)
        balloon.setScreenY(y)
        // Balloons match the spawner's global scale.
        balloon.setScale(getGlobalScale())
        balloon.setWorldZ(randomWorldZ())
        getContainer().addChild(balloon)
        lastBalloon = balloon
    }

    private fun spawnDebugBalloon() {
        // Centred horizontally, at a random height in the area.
        placeBalloon(balloonArea.x + balloonArea.width / 2, balloonArea.y + balloonArea.height * Random.nextFloat())
    }

    private fun spawnFallingBalloon() {
        val balloon = createBalloon()
        balloon.isFiesta = true
        val scale = getGlobalScale()
        // vy ranges from -15 to -40 times scale. At scale 2 that is -30 to -80.
        balloon.vy = (-15.0f - 25.0f * Random.nextFloat()) * scale
        balloon.setWorldZ(randomWorldZ())
        balloon.setScreenX(positionProvider.randomX())
        // Starts one scaled balloon height below the area's bottom edge.
        balloon.setScreenY(balloonArea.y + balloonArea.height + balloon.getHeight() * balloon.getDobScale())
        getContainer().addChild(balloon)
    }

    private fun spawnFiesta() {
        if (!isContainerReady()) return

        // Exactly 5 still runs, which leaves 17 balloons.
        if (balloonCount > 5) {
            Logger.info("Fiesta skipped because there are more than 5 balloons")
            return
        }

        // Twelve balloons, each with its own x, depth and speed.
        for (i in 0..11) spawnFallingBalloon()
    }

    private fun scheduleFiesta() {
        // Stopping when spawning is not allowed leaves no tick pending.
        if (!canSpawnBalloon()) {
            fiestaTimer.stop()
            return
        }
        // A timer that is already running keeps its existing delay instead of being re-rolled.
        if (fiestaTimer.isRunning) return

        // Between 5 s and 2700 s, in milliseconds.
        val delay = (RandomUtils.floatBetween(5f, 2700f) * 1000).toLong()
        fiestaTimer.delay = delay
        fiestaTimer.start()
    }

    protected override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // Hiding stops the timer, and scheduleFiesta may then re-arm it with a fresh delay if
        // conditions allow. Becoming visible keeps any running timer.
        if (!visible) fiestaTimer.stop()
        scheduleFiesta()
    }

    fun spawnBalloon(fromEdge: Boolean) {
        val balloon = createBalloon()
        var x: Float
        if (fromEdge) {
            // Enters half a scaled balloon width beyond the area's left edge. With width 100 and
            // scale 0.5, x = area.x - 25. With negative wind it enters beyond the right edge instead.
            x = balloonArea.x - balloon.getWidth() * balloon.getDobScale() / 2
            if (context.windSpeed < 0f) x = balloonArea.x + balloonArea.width + balloon.getWidth() * balloon.getDobScale() / 2
        } else {
            // Uniform across the area's width.
            x = balloonArea.x + Random.nextFloat() * balloonArea.width
        }
        placeBalloon(x, balloonArea.y + balloonArea.height * Random.nextFloat())
    }

    override fun onAttachShallow() {
        val scale = getGlobalScale()
        val projector = projector
        // A square viewport 1024 times scale wide, so scale 0.5 gives 512.
        val size = (1024 * scale).toInt()
        projector.setViewport(size, size, 500f)
        this.projector.setFocalLength(400f)
        this.projector.setFlipX(false)
        this.projector.setFlipY(false)
        val skyModel = landscapeView.getSkyModel()
        // The area has to exist before maybeSpawnBalloon places anything in it.
        updateBalloonArea()
        maybeSpawnBalloon()
        scheduleFiesta()
        // Both listeners are removed again in onDetachShallow.
        skyModel.onChange.add(skyListener)
        fiestaTimer.onTick.add(timerListener)
    }

    override fun onDetachShallow() {
        landscapeView.getSkyModel().onChange.remove(skyListener)
        fiestaTimer.onTick.remove(timerListener)
    }

    /**
     * Returns the live rectangle, not a copy made here.
     */
    fun getBalloonArea(): Rect2 {
        return balloonArea
    }

    fun randomWorldZ(): Float {
        return RandomUtils.floatIn(worldZRange)
    }

    fun setScreenOffset(offset: Float) {
        screenOffset = offset
        if (!attached) return

        updateBalloonArea()
    }

    /**
     * Maps debug command names to spawn actions and returns true when a name was handled.
     */
    protected override fun matchesName(s: String): Boolean {
        when (s) {
            "spawnDebugBalloon" -> {
                spawnDebugBalloon()
                return true
            }

            "spawnBalloon" -> {
                // This command spawns at a random x inside the area, not from an edge.
                spawnBalloon(false)
                return true
            }

            "fiesta" -> {
                spawnFiesta()
                return true
            }
        }
        return false
    }

    /**
     * By default the x is uniform across the host's current balloon area.
     */
    open class PositionProvider(private val host: BalloonSpawner) {
        open fun randomX(): Float {
            val area = host.getBalloonArea()
            return area.x + RandomUtils.floatBetween(0f, area.width)
        }
    }
}
