/*
 * Drives one tappable figure, made of a "body" and a "face" child sprite, through a timed life on
 * the landscape. start records the resting height and begins the countdown. Each tick fades the
 * actor toward a target alpha, counts its life down and moves it with a steady bob plus any hop a
 * tap started. A tap adds 5000 ms of life, starts a hop and plays a random sound panned by screen
 * position. When the life runs out, the actor fades to zero, returns to its resting height and
 * dispatches a "ghost" event on lifecycleHandler, after which tick does nothing.
 */
package app.actors

import color.ColorTransforms
import app.ui.TapListener
import landscape.LandscapeView3
import math.MathUtils as MathUtil
import sampling.RandomUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractiveEvent
import audio.Metrics
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import kotlin.math.sin

class AnimalActor(landscapeView: LandscapeView3, container: DisplayObject?, name: String?) :
    LandscapeActor(landscapeView, container) {
    /**
     * Sound names picked at random on each tap; playSound prefixes each one with "yolib/".
     */
    private var sounds =
        arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")
    var lifecycleHandler: Signal<Any?> = Signal()
    /**
     * Both children must exist in the container passed in, or the cast fails while the actor is
     * being built.
     */
    private val bodySprite: DisplayObject = this.getContainer().getChildByNameOrNull("body") as DisplayObject
    private val faceSprite: DisplayObject = this.getContainer().getChildByNameOrNull("face") as DisplayObject
    /**
     * bodyLit and faceLit pick the lit or dark color transform for each sprite; a change shows
     * only on the next applyColors call.
     */
    var bodyLit: Boolean = true
    var faceLit: Boolean = false
    var isBodyLit: Boolean
        get() = bodyLit
        @JvmName("assignBodyLit") set(value) {
            bodyLit = value
        }
    var isFaceLit: Boolean
        get() = faceLit
        @JvmName("assignFaceLit") set(value) {
            faceLit = value
        }

    /** [lifecycleHandler], under the name the ghosts' controller uses. */
    val ghostSpawner: Signal<Any?>
        get() = lifecycleHandler
    /**
     * 0 before start, 1 while alive, 2 once spawnGhost has run; in state 2 tick returns at once.
     */
    private var state = 0
    /**
     * Life length in milliseconds, copied into timeLeft by start.
     */
    var lifeDuration = 5000f
    /**
     * Remaining life in milliseconds, where -1 marks it as spent. start must run before the first
     * tick, or that tick finds it below zero and ends the life at once.
     */
    private var timeLeft = -1f
    var bodyAlpha = 1f
        @JvmName("assignBodyAlpha") set(value) {
            field = value
            bodySprite.setAlpha(value)
        }
    /**
     * Alpha the tick fades toward: 1 under active light, 0.7 otherwise, and 0 once the life is
     * over.
     */
    private var targetAlpha = 1f
    /**
     * Bob phase in cycles, kept within 0..1.
     */
    private var bobPhase = 0f
    private var baseY = 0f
    /**
     * Hop offset: zero at rest and negative during a hop.
     */
    private var sway = 0f
    /**
     * Depth at which a sound plays at full scale; it must be set before any tap, or playSound
     * throws.
     */
    var volumeZ = Float.NaN

    private val litTransform: FloatArray
    private val darkTransform: FloatArray
    private val tapListener: TapListener = TapListener()
    private val deltaListener: EventListener<DeltaEvent?>
    private val completionListener: TapListener.TapHandler
    private var active: Boolean = false

    private fun spawnGhost() {
        this.setWorldY(this.baseY)
        this.state = 2
        this.lifecycleHandler.dispatch(Actor2dEvent("ghost", this))
    }

    /**
     * Pan follows screen x: an actor at x 0 gets -1, at half the view width 0, and at full width
     * 1. With volumeZ 100 and worldZ 200, the volume is a quarter of scaleFactor * 0.1. Nothing
     * plays when the context has no audio.
     */
    private fun playSound() {
        val sprite = this.landscapeView.getLandscapeContext().audio ?: return
        val soundName = RandomUtils.randomElement(this.sounds)
        val pan =
            (2 * (this.getScreenX() / this.landscapeView.getViewWidth() - 0.5f))
        // NaN or -1 counts as undefined and throws.
        if (this.volumeZ.isNaN() || this.volumeZ == -1f) {
            throw Error("identityVolumeZ is not defined")
        }
        val volumeScale = Metrics.scaleFactor * 0.1f
        // Volume falls off with the square of the depth relative to volumeZ
        val volume = this.volumeZ * this.volumeZ / (this.getWorldZ() * this.getWorldZ()) * volumeScale
        sprite.playSound("yolib/" + soundName, volume, pan)
    }

    /**
     * An inactive actor always gets 0, so tick fades it out and then spawns the ghost.
     */
    private fun updateTargetAlpha() {
        var alpha: Float
        if (this.landscapeView.getLandscapeContext().light.isActive()) {
            alpha = 1f
        } else {
            alpha = 0.7f
        }
        this.targetAlpha = alpha
        if (!this.active) {
            this.targetAlpha = 0f
        }
    }

    /**
     * Recomputes both color transforms for the actor's distance, applies them and refreshes
     * targetAlpha. When no distance in meters is set, worldZ divided by the projector's pixels per
     * meter is used instead.
     */
    private fun applyColors() {
        var distance = this.getDistanceMeters()
        if (distance.isNaN()) {
            distance = this.getWorldZ() / this.landscapeView.getProjector().pixelsPerMeter
        }
        val ct = this.landscapeView.getLandscapeContext()
        ct.updateColorTransform(this.litTransform, distance)
        ct.updateColorTransform(this.darkTransform, distance, "light")
        this.bodySprite.setColorTransform(if (this.bodyLit) this.litTransform else this.darkTransform)
        this.bodySprite.setAlpha(this.bodyAlpha)
        this.faceSprite.setColorTransform(if (this.faceLit) this.litTransform else this.darkTransform)
        // The face stays fully opaque; only the body follows bodyAlpha.
        this.faceSprite.setAlpha(1f)
        this.updateTargetAlpha()
    }

    /**
     * Unhooks both listeners added in init, so the context and taps no longer reach a disposed
     * actor.
     */
    override fun doDispose() {
        this.landscapeView.getLandscapeContext().deltaSignal.removeListener(this.deltaListener)
        this.tapListener.detach()
        super.doDispose()
    }

    fun setBodyAlpha(value: Float) {
        this.bodyAlpha = value
        this.bodySprite.setAlpha(value)
    }

    /**
     * Marks the actor active so the fade heads toward a visible alpha, and takes the current y as
     * the rest line for bob and hop.
     */
    fun start() {
        this.active = true
        this.state = 1
        this.timeLeft = this.lifeDuration
        this.baseY = this.getWorldY()
        this.sway = 0f
        this.vy = 0f
        this.applyColors()
    }

    override fun tick(millis: Long) {
        super.tick(millis)
        if (this.state == 2) {
            return
        }

        // Fade towards the target alpha, snapping to it on overshoot
        if (this.getAlpha() != this.targetAlpha) {
            // At 0.0002 per millisecond, a full fade from 0 to 1 takes 5000 ms.
            var delta = this.fadeLimit * millis
            if (this.targetAlpha < this.getAlpha()) {
                delta = -delta
            }
            this.setAlpha(this.getAlpha() + delta)
            // True when the step carried alpha past the target: upward and now above it, or
            // downward and now below it.
            if ((delta > 0 == (this.getAlpha() > this.targetAlpha))) {
                this.setAlpha(this.targetAlpha)
                // A fade-out that reaches zero after the life has ended finishes the actor.
                if (this.targetAlpha == 0f && !this.active) {
                    this.spawnGhost()
                }
            }
        }

        if (this.state != 2) {
            this.timeLeft -= millis
            // If the life runs out while the actor is still visible, only the target changes to 0;
            // the fade above spawns the ghost on a later tick.
            if (this.timeLeft < 0f) {
                this.timeLeft = -1f
                this.active = false
                if (this.getAlpha() == 0f) {
                    this.spawnGhost()
                    return
                }
                this.updateTargetAlpha()
            }

            val scale = this.landscapeView.getScaleFactor()

            // The hop offset returns to zero under constant acceleration
            if (this.vy != 0f) {
                // Example with zScale and scale 1: a hop starts at vy -0.15 and gains 0.00002 per
                // ms, so vy turns positive after about 7500 ms. sway then climbs back to 0, where
                // the min clamps it and the hop stops.
                val accel = this.getZScale() * 0.00002f * scale
                this.vy += accel * millis
                val ds = this.vy * millis
                this.sway = MathUtil.min(0f, this.sway + ds)
                if (this.sway == 0f) {
                    this.vy = 0f
                }
            }

            // The phase moves a fixed 0.01 per tick, not per millisecond, so one bob takes 100
            // ticks of any length, with an amplitude of 10 * zScale * scale.
            this.bobPhase = (this.bobPhase + this.bobAmount) % 1f
            val bob = 10.0 * sin(this.bobPhase * Math.PI * 2) * this.getZScale() * scale
            this.setWorldY((baseY - (sway + bob)).toFloat())
        }
    }

    /**
     * Tap response: launches a hop and extends the remaining life by 5000 ms.
     */
    fun refreshAppearance() {
        this.vy = (-0.15 * this.getZScale() * this.landscapeView.getScaleFactor()).toFloat()
        this.timeLeft += 5000f
    }

    private val fadeLimit: Float = 0.0002f
    private val bobAmount: Float = 0.01f

    init {
        this.name = name
        this.setInteractive(true)
        this.bodySprite.setAlpha(0.6f)
        litTransform = ColorTransforms.create()
        darkTransform = ColorTransforms.create()
        deltaListener = object : EventListener<DeltaEvent?> {
            override fun onEvent(value: DeltaEvent?) {
                // Only whole-context or light changes need a recolor.
                val delta = (value as DeltaEvent).delta as LandscapeContextDelta
                if (delta.all || delta.light) {
                    applyColors()
                }
            }
        }
        completionListener = object : TapListener.TapHandler() {
            override fun onTap(e: InteractiveEvent) {
                refreshAppearance()
                playSound()
            }
        }
        landscapeView.getLandscapeContext().deltaSignal.addListener(deltaListener)
        this.applyColors()
        // Starts invisible; targetAlpha stays 0 until start makes the actor active, so it fades in
        // only after that.
        this.setAlpha(0f)
        tapListener.attach(this, completionListener)
    }

    companion object {
    }
}
