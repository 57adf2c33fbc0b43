package ocean

import app.water.WaterLayer
import core.Clock
import util.FloatRange
import landscape.ReflectionManager
import math.MathUtils
import sampling.RandomUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite
import audio.Metrics
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import app.thunder.ColorTransformHelper
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.sign
import kotlin.random.Random

/**
 * Jumping sea animal actor whose display is a clipped holder inside its container; AnimalScript,
 * started through startSplashScript, animates one jump and finishes the actor.
 */
open class OceanAnimal(
    val oceanLife: OceanLife,
    name: String,
    val info: AnimalInfo,
) : LandscapeActor(oceanLife.landscapeInfo, DisplayContainer()) {
    lateinit var reflection: ReflectionManager.Reflection
    private val sprite: Sprite
    private lateinit var splash0: Splash
    private lateinit var splash1: Splash
    private lateinit var splash2: Splash

    /**
     * Scales the height of the jump arc.
     */
    var jumpScale = 1f
    protected val rotationOffset = 0f
    private val holder: DisplayContainer

    /**
     * Setup order matters: the sprite is placed in the holder and the container before the bounds
     * are measured for scaling.
     */
    init {
        autodispose = true
        zOrderUpdateEnabled = true
        worldY = 0f
        // Picks either direction value, 1 or 2, with equal odds.
        direction = (if (Random.nextFloat() < 0.5f) 1 else 2)
        worldZ = RandomUtils.sampleRange(info.zRange)
        jumpScale = RandomUtils.sampleRange(info.jumpHeightRange)
        holder = DisplayContainer()
        sprite = checkNotNull(oceanLife.spriteTree.findSprite(name)) as Sprite
        holder.addChild(sprite)
        container.addChild(holder)
        val delta = 8f
        // The rect spans y from -8 sprite heights down to 0, so whatever is drawn below the holder
        // origin (the waterline) is clipped. Horizontally it spans ±8 widths, leaving room for the
        // jump's sideways travel.
        holder.clipRect = Rect2(-sprite.width * delta, -sprite.height * delta, sprite.width * 2 * delta, sprite.height * delta)
        val temp = Point2()
        DisplayUtil.measureBounds(content, temp)
        // Scale makes the measured width match the animal length. For example, a measured width of
        // 200 and a length of 20 give 10 / 200 * 20 * 1.5 = 1.5.
        val scale = 10f / temp.x * info.length * 1.5000001f
        this.scale = scale
    }

    /**
     * The tint depends on worldZ, so this must run again whenever depth or light changes.
     */
    override fun applyColorTransform() {
        val cct = content.requestColorTransform()
        ColorTransformHelper.applyTint(context, cct, worldZ)
        content.applyColorTransform()
    }

    /**
     * Only deltas marking all or light changes trigger a recolor; other context changes are
     * ignored.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        checkNotNull(e)
        val d = e.delta as LandscapeContextDelta
        if (d.all || d.light) {
            applyColorTransform()
        }
    }

    private val reflectionManager get() = (oceanLife.landscape as OceanLandscape).reflectionManager

    /**
     * Chooses a random horizontal point across the view and converts it into rootDisplay local
     * coordinates; y is left untouched.
     */
    override fun updateScreenPosition() {
        val v = Point2(context.view.width * Random.nextFloat(), 0f)
        screenX = oceanLife.rootDisplay.globalToLocal(v, v).x
    }

    /**
     * Jitters position around a center. With viewWidth 1000 and rangeScale 0.5, rangeX is 500 and
     * x moves by up to ±250. With a zRange of 100..300, delta is 50, so worldZ lands within
     * zCenter ± 50.
     */
    fun placeRandomly(screenX: Float, zCenter: Float, rangeScale: Float) {
        val rangeX = landscapeView.viewWidth.toFloat() * rangeScale
        val delta = (info.zRange.end - info.zRange.start) * rangeScale * .5f
        worldZ = zCenter + (RandomUtils.uniform(-delta, delta))
        this.screenX = screenX + (RandomUtils.uniform(-rangeX, rangeX) * .5f)
        autoSizeAndHitArea()
    }

    companion object {
        data class AnimalInfo(
            val delay: Float,
            val zRange: FloatRange,
            val length: Int,
            val duration: Float,
            val angularDamping: Float,
            val jumpWidth: Float,
            val jumpHeightRange: FloatRange,
            val yBias: Float,
            val splashDistance: Float,
        )
    }

    /**
     * The reflection wraps the clipped holder, so it mirrors only the visible part above water.
     * Only splash0 starts here. splash1 and splash2 are started by AnimalScript later in the jump.
     */
    override fun doAdded() {
        super.doAdded()
        applyColorTransform()

        context.eventDispatcher.listen(this::onLandscapeContextChange)

        reflection = ReflectionManager.Reflection(holder)
        reflection.setOpacity(.4f)
        reflectionManager.addReflection(reflection)

        splash0 = Splash(this)
        splash1 = Splash(this)
        splash2 = Splash(this)
        addChild(splash0)
        addChild(splash1)
        addChild(splash2)
        splash0.splashScale = 0.7f
        splash1.splashScale = 1.0f
        splash2.splashScale = 0.7f
        // The spread becomes 1.5 and the speed 1.9.
        splash2.emitter.spread = .9f + .6f
        splash2.speed = .9f + 1f
        // The tilt follows the sign of jumpWidth. A jumpWidth of 0 gives an angle of 0.
        splash0.emitter.setDirection(45f * sign(info.jumpWidth), 30f)
        splash1.emitter.setDirection(0f, 70f)
        splash2.emitter.setDirection(0f, 20f)
        splash1.emitter.scale = 0.75f
        splash0.emitter.scale = splash1.emitter.scale * .5f
        splash2.emitter.scale = splash1.emitter.scale * .5f
        // Divides by scale so that splashDistance is measured in unscaled sprite widths.
        val f = sprite.width / scale / 1f
        splash1.x = info.splashDistance * f
        splash2.x = splash1.x
        splash0.start()
    }

    /**
     * The listener is removed before super cleanup, and the reflection must leave the manager, or
     * it would keep a detached holder.
     */
    override fun doStageRemoved() {
        context.eventDispatcher.unlisten(this::onLandscapeContextChange)
        super.doStageRemoved()
        reflectionManager.removeReflection(reflection)
    }

    fun startSplashScript() {
        runScript(AnimalScript(this))
    }

    override fun doTap(e: PointerEvent) {
    }

    class AnimalScript(animal: OceanAnimal) : ActorScript(animal) {
        private var animal = animal
        private val landscapeModel = (animal.oceanLife.surface)
        private val surface = landscapeModel.getSampler()
        private var sampleId = -1
        private var startTime: Long = 0
        private var durationScale = 1f
        private var initialRotation = 0f
        private var splashPlayed = false
        private var elapsed = 0f
        private var shortSplashSound = "splash2.ogg"
        private var longSplashSound = "splash1.ogg"

        /**
         * Releases the sampler id taken in onStart, so each run needs a matching start.
         */
        override fun onFinish() {
            super.onFinish()
            surface.release(sampleId)
        }

        override fun onStart() {
            animal.sprite.rotation = initialRotation
            // Starts two sprite heights below the origin, where the clip rect hides it.
            animal.sprite.y = animal.sprite.height * 2
            startTime = Clock.now()
            sampleId = surface.nextId()
            durationScale = MathUtils.clampScale(abs(animal.info.jumpWidth), animal.info.jumpWidth, animal.jumpScale) * 2f
        }

        /**
         * elapsed is in seconds, since dt is in milliseconds.
         */
        override fun onUpdate(dt: Long) {
            elapsed += dt * 1E-3f

            animal.splash0.update(elapsed)
            animal.splash1.update(elapsed)
            animal.splash2.update(elapsed)
            if (isRendering) {
                val s = checkNotNull(this.animal.stage)

                val render = s.renderer
                animal.splash0.render(render, render.viewportWidth)
                animal.splash1.render(render, render.viewportWidth)
                animal.splash2.render(render, render.viewportWidth)
            }
            // t is the normalized jump time. For example, with a duration of 2 and a durationScale
            // of 2 the divisor is 1, so t equals elapsed seconds.
            val t = elapsed / (animal.info.duration * durationScale * .25f)
            val hs = 1f / (animal.info.jumpWidth * animal.info.jumpWidth)
            val st = hs
            val ot = 2f * t - 1f
            val a2 = 2f * st * ot * animal.jumpScale

            // This is a parabola in ot: at t=0 and t=1 y is 0, and at t=0.5 y is
            // -height*jumpScale, the peak (negative y is up).
            animal.sprite.y = (ot * ot - 1f) * animal.sprite.height * animal.jumpScale
            animal.sprite.y += animal.sprite.height * animal.info.yBias

            animal.sprite.x = animal.sprite.width * t * (animal.info.jumpWidth)
            // The rotation is the atan of the arc slope 2*ot*jumpScale/jumpWidth², scaled by
            // angularDamping, so the nose tilts up on the rise and down on the fall.
            animal.sprite.rotation = atan((a2 * animal.info.angularDamping).toDouble()).toFloat() + animal.rotationOffset

            // worldX is shifted temporarily so that screenX reflects the sprite's current offset
            // for the surface sample, then restored so the actor's base position does not drift.
            var oldWorldX = actor.worldX
            actor.worldX += animal.sprite.x * actor.directionSign
            var p = Point2(actor.screenX, actor.screenY)
            p.x /= landscapeModel.landscapeView.viewWidth.toFloat()
            p.y /= landscapeModel.landscapeView.viewHeight.toFloat()
            surface.sample(landscapeModel, p, sampleId)
            actor.worldX = oldWorldX
            // The entry splash and sound happen once, after t passes 0.65, and only on liquid
            // water.
            if (!splashPlayed && t > .65f && landscapeModel.kind == WaterLayer.Kind.LIQUID) {
                animal.splash1.start()
                splashPlayed = true
                val sm = checkNotNull(this.animal.landscapeView.landscapeContext.getSoundManager())
                val big = animal.info.length > 10
                val name = if (big) longSplashSound else shortSplashSound
                // Volume fades with depth. For example, a worldZ of 250 gives 0.5, so the volume
                // is 0.25*0.25*Metrics.scale times 0.7 or 0.4. At 500 or beyond, the volume is
                // zero.
                val worldZNorm = (1f - animal.worldZ.toFloat() / 500f).coerceAtLeast(0f)
                val vol = worldZNorm * worldZNorm * .25f * Metrics.scale * if (big) 0.7f else 0.4f
                // Pan maps screenX from 0..viewWidth onto -1..1.
                sm.playSound(name, vol, (2 * actor.screenX / this.animal.landscapeView.viewWidth - 1))
            }
            var trailingSplash = animal.splash2
            // The trailing splash starts once, after t passes 0.95.
            if (!trailingSplash.isStarted && t > .95f) {
                trailingSplash = animal.splash2
                trailingSplash.start()
            }
            // Runs past landing so the splashes can play out, then finishes the script and reports
            // the exit.
            if (t > 2.5f) {
                finish()
                actor.exited()
            }
        }
    }

}

/** The mean time (s) between two spawns of the animal ([OceanAnimal.Companion.AnimalInfo.delay]). */
val OceanAnimal.Companion.AnimalInfo.interval: Float
    get() = delay
