/*
 * Animates one plane, built from a body, a blinking red light and a trace, along a line segment.
 * Movement is not stepped per tick: every moveTimer tick recomputes progress from the clock, the
 * start time and the speed, then places the sprite along bounds, a copy of the path stretched so
 * the body enters and the trace leaves fully. At progress 1 the plane disposes itself, unhooking
 * both timers, leaving the box's display list and unregistering from the box. Construction
 * registers with the box and starts moving immediately; setPath, setScale and setProgress
 * recompute bounds or start time and reposition.
 */
package app.sky.planes

import color.ColorTransforms
import color.ColorUtils
import color.LightSample
import geom.LineSegment
import core.Clock
import core.DebugFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2 as LandscapePoint
import rs.lib.mp.pixi.PixiStage as Stage
import rs.lib.mp.pixi.TextureRegion as SubTexture
import timer.CountdownTimer
import yo.lib.mp.gl.landscape.sky.model.LandscapeShader

class SkyPlane(box: PlaneBox) {
    lateinit var plane: DisplayContainer
    lateinit var body: Bitmap2
    lateinit var trace: Bitmap2
    lateinit var redLightImage: Bitmap2
    private val box: PlaneBox
    val container: DisplayContainer
    private var scale = 1f
    private var speed = 100f
    private var path = LineSegment(0f, 0f, 200f, 0f)
    /**
     * The path extended backward by the body width and forward by the trace width, as set in
     * updatePathBounds. Progress and position are measured along this segment, not along path.
     */
    private val bounds = LineSegment(0f, 0f, 0f, 0f)

    private val lighting = LightSample()
    private var startTime: Long = Clock.now()
    private val moveTimer: CountdownTimer
    /**
     * Starts with a delay of 1 so the first blink comes almost at once; updateColors decides
     * whether it runs.
     */
    private val redLightTimer: CountdownTimer = CountdownTimer(1L)
    private val moveListener: EventListener<Any?> = object : EventListener<Any?> {
        public override fun onEvent(e: Any?) {
            onMove(e as Event?)
        }

        fun onMove(e: Event?) {
            updateTransform()
            if (progress >= 1) {
                dispose()
            }
        }
    }
    private val blinkListener: EventListener<Any?> = object : EventListener<Any?> {
        public override fun onEvent(e: Any?) {
            onBlink(e as Event?)
        }

        fun onBlink(e: Event?) {
            redLightImage.visible = !redLightImage.visible
            // The light stays on for 400 and off for 1000, both multiplied by timeSpeed, so
            // timeSpeed 2 gives 800 and 2000.
            redLightTimer.setDelay(((if (redLightImage.visible) 400 else 1000) * DebugFlags.timeSpeed).toLong())
            redLightTimer.reset()
            redLightTimer.start()
        }
    }

    init {
        this.box = box
        // buildSprite must run first because it sets the lateinit plane, body and trace that
        // updatePathBounds and updateTransform read; reading them earlier throws
        // UninitializedPropertyAccessException.
        container = buildSprite()
        moveTimer = CountdownTimer((40 / DebugFlags.timeSpeed).toLong())
        moveTimer.onTick.add(moveListener)
        moveTimer.start()
        redLightTimer.onTick.add(blinkListener)
        updatePathBounds()
        // buildSprite named the container from planeCount before this add, so the first plane is
        // named plane0.
        box.addPlane(this)
        updateTransform()
        updateColors()
    }

    val progress: Float
        get() {
            // Otherwise progress is elapsed seconds, divided by timeSpeed, times speed, over the
            // bounds length: 10 s at speed 20 on a 400-long bounds gives 0.5.
            if (speed == 0f) {
                return 0f
            }
            return (Clock.now() - startTime) / DebugFlags.timeSpeed / 1000f * speed / bounds.length()
        }

    fun setPath(path: LineSegment) {
        this.path = path
        updatePathBounds()
        updateTransform()
    }

    fun setProgress(value: Float) {
        // Works backward from a progress fraction to a start time: 0.5 on a 400-long bounds at
        // speed 20 sets startTime 10000 ms before now.
        val elapsed = (value * ((bounds.length() / speed) * 1000)).toLong()
        startTime = Clock.now() - elapsed
        updateTransform()
    }

    fun setScale(value: Float) {
        scale = value
        updatePathBounds()
        updateTransform()
    }

    fun setMoving(value: Boolean) {
        if (moveTimer.isRunning() == value) return
        moveTimer.setRunning(value)
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    private fun buildSprite(): DisplayContainer {
        val container = DisplayContainer()
        container.name = "plane" + box.planeCount
        val plane = DisplayContainer()
        this.plane = plane
        plane.name = "plane"
        container.addChild(plane)
        val atlas = box.getClassicSky().getTextureAtlas()
        val planeImage: Bitmap2 = Bitmap2(atlas.findSubTexture("plane1") as SubTexture)
        body = planeImage
        val bodySize = 15f
        // Scales the texture so the body is 15 units wide; the red light offsets and scale are
        // multiplied by the same factor so they stay attached to the body.
        val bodyScale: Float = bodySize / planeImage.width * 1f
        body = planeImage
        planeImage.setPivotX(3.3f)
        planeImage.setPivotY(14.5f)
        plane.addChild(planeImage)
        planeImage.setScaleX(bodyScale)
        planeImage.setScaleY(bodyScale)
        val redImage: Bitmap2 = Bitmap2(atlas.findSubTexture("plane_red_light") as SubTexture)
        redLightImage = redImage
        redImage.setX(18.7f * bodyScale)
        redImage.setY(7.8f * bodyScale)
        redImage.setPivotX(redImage.width / 2)
        redImage.setPivotY(redImage.height / 2)
        plane.addChild(redImage)
        redImage.setScaleX(4f * bodyScale)
        redImage.setScaleY(4f * bodyScale)
        val trace: Bitmap2 = Bitmap2(atlas.findSubTexture("plane_trace_1") as SubTexture)
        this.trace = trace
        trace.setX(0f)
        trace.setY(trace.height / 2)
        // Rotating by -π points the trace opposite the body's heading so it trails behind the
        // plane.
        trace.setRotation(-Math.PI.toFloat())
        plane.addChild(trace)
        return container
    }

    private fun updateTransform() {
        val progress: Float = progress
        val plane = plane
        // Adding 360 before the modulo keeps negative path angles in 0 to 360, for example -5
        // becomes 355.
        val azimuth = ((path.angle() + 360f) % 360f)
        val scale = scale
        plane.scaleX = scale
        plane.scaleY = scale
        // For headings between 90 and 270 the rotation turns the sprite upside down, and mirroring
        // y turns it upright again.
        if (azimuth > 90 && azimuth < 270) {
            plane.scaleY = -plane.scaleY
        }
        plane.x = bounds.start.x + progress * bounds.dx()
        plane.y = bounds.start.y + progress * bounds.dy()
        plane.rotation = (azimuth * Math.PI / 180f).toFloat()
    }

    private fun updatePathBounds() {
        // For path 0,0 to 100,0 with a body width of 15, a trace width of 200 and scale 1, the
        // bounds run from -15,0 to 300,0.
        val planeWidth: Float = body.width * plane.scaleX
        val dx: Float = path.dx()
        val dy: Float = path.dy()
        val L: Float = path.length()
        // A zero-length path leaves bounds unchanged rather than dividing by zero.
        if (L == 0f) return
        val start: LandscapePoint = path.start
        bounds.setStart(start.x - planeWidth * dx / L, start.y - planeWidth * dy / L)
        val w2 = trace.width * plane.scaleX
        val end: LandscapePoint = path.end
        bounds.setEnd(end.x + w2 * dx / L, end.y + w2 * dy / L)
    }

    fun updateColors() {
        val context = box.getContext()
        val elevation = context.model.astro.getSunMoonState().sunPosition.elevation
        // The red light shows only when this is below 0, that is with the sun more than 5 degrees
        // below the horizon.
        val height = elevation + 5.0
        val skyColor2 = context.appearance.getLightColors().get(height.toFloat()) as Int
        val y: Float = box.getY() + box.height / 2
        val light = box.getSkyModel().getLight()
        val lightSample = light.sample(y, lighting)
        val lightLevel = lightSample.intensity
        var downLightColor = 0
        // With zero light intensity downLightColor stays 0 and lightFactor is never consulted.
        if (lightLevel != 0f) {
            val lightFactor = LandscapeShader.lightFactor(lightLevel)
            downLightColor = ColorUtils.multiply(lightSample.color, lightFactor)
        }
        val isRedLightVisible = height < 0
        // checkNotNull throws IllegalStateException if the box is not on a stage.
        val stage: Stage = checkNotNull(box.getStage())
        val transform = stage.worldMatrix
        // The body gets a tint strength of 0.3 in daylight and 1 when the red light is on; the
        // trace always gets 0.5.
        ColorTransforms.tint(transform, skyColor2, downLightColor, if (!isRedLightVisible) 0.3f else 1f)
        body.colorTransform = transform
        ColorTransforms.tint(transform, skyColor2, downLightColor, 0.5f)
        trace.colorTransform = transform
        redLightImage.visible = isRedLightVisible
        redLightTimer.setRunning(isRedLightVisible)
        if (isRedLightVisible) {
            ColorTransforms.glow(transform, 16777215, downLightColor)
            redLightImage.colorTransform = transform
        }
    }

    fun dispose() {
        moveTimer.onTick.remove(moveListener)
        moveTimer.stop()
        redLightTimer.onTick.remove(blinkListener)
        redLightTimer.stop()
        val c = container
        // The container is removed from the box only if the box is still its parent; removePlane
        // only logs a warning if the plane is no longer listed.
        if (c.parent === box) {
            box.removeChild(c)
        }
        box.removePlane(this)
    }
}
