/*
 * Builds a tappable pumpkin from a day sprite and a night container taken from the shared sprite
 * tree, and keeps its colors matched to the landscape light. refreshLight recomputes the day and
 * night color transforms for the pumpkin's distance. It shows the night layer only while the
 * landscape light is active and the pumpkin's own switch is on, and it runs when the actor joins
 * the stage and on each light or full context change. A tap under active light flips that switch
 * and plays a switch sound; otherwise it plays a random dog sound. While the night layer is
 * visible, tick makes its body and inner glow flicker.
 */
package app.actors

import color.ColorTransforms
import core.DebugFlags
import services.AppServices
import device.DeviceProfile
import app.ui.TapListener
import landscape.LandscapeView3
import math.MathUtils as MathUtil
import sampling.RandomUtils
import crash.CrashReporter as ErrorReporter
import random.Random2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.InteractiveEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite
import audio.Metrics
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import kotlin.math.abs

class PumpkinActor(landscapeView: LandscapeView3) :
    LandscapeActor(landscapeView, DisplayObjectContainer()) {
    /** The pumpkin's size on the screen. */
    var width = 0f
    var height = 0f

    @JvmName("setWidthFn") fun setWidth(value: Float) { width = value }
    @JvmName("setHeightFn") fun setHeight(value: Float) { height = value }

    /**
     * Position in the current flicker cycle, running from 0 up to blinkPeriod.
     */
    private var blinkPhase = 0f
    private val sounds = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")
    /**
     * The pumpkin's own light switch, flipped by taps; it has effect only while the landscape
     * light is active.
     */
    private var lightEnabled: Boolean = true

    /**
     * Cycle length and phase gain per millisecond. The first cycle lasts 1 / 0.001 = 1000 ms, and
     * later cycles get random values in tick.
     */
    private var blinkPeriod = 1f
    private var blinkRate = 0.001f

    /**
     * Children "body" and "innerGlow" of the night container, faded by the flicker.
     */
    private val nightBody: DisplayObject

    private val nightGlow: DisplayObject

    private val dayTransform: FloatArray
    private val nightTransform: FloatArray
    /**
     * Reused for the x-origin lookup in playSound.
     */
    private val tmpPoint: Point2 = Point2()
    private val tapListener: TapListener = TapListener()
    private val completionListener: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: InteractiveEvent) {
            toggleLight()
        }
    }

    private val daySprite: DisplayObject
    private val nightContainer: DisplayObjectContainer
    private val deltaListener: EventListener<DeltaEvent?>

    private fun toggleLight() {
        // Without active landscape light the switch cannot be flipped, so the tap only barks.
        if (this.landscapeView.getLandscapeContext().light.isActive()) {
            this.lightEnabled = !this.lightEnabled
            this.refreshLight()
            this.playSound("light_switch_1")
            return
        }
        this.playSound(RandomUtils.randomElement(this.sounds))
    }

    private fun playSound(soundName: String) {
        val sprite = this.landscapeView.getLandscapeContext().audio ?: return
        // Only the actor's x origin matters. On the screen (the landscape's viewport), pan maps
        // 0..view width onto -1..1.
        this.tmpPoint.x = 0f
        val p = this.localToGlobal(this.tmpPoint)
        val screen = this.landscapeView.landscape
        val local = screen.globalToLocal(p)
        val width = screen.width()
        // Example: an origin at a quarter of the landscape width gives 2 * (0.25 - 0.5) = -0.5.
        val pan =
            (2 * (local.x / width - 0.5f)).toDouble()
        // The volume is fixed; depth plays no part in it.
        val volume = Metrics.scaleFactor * 0.05f
        sprite.playSound("yolib/" + soundName, volume, pan.toFloat())
    }

    /**
     * Recolors both layers for the current distance and sets the night layer's visibility. On a
     * disposed view it does nothing in release builds and throws in debug builds.
     */
    private fun refreshLight() {
        val view = this.landscapeView
        if (view.isDisposed) {
            if (DebugFlags.isDebug) {
                throw RuntimeException(
                    "Landscape is already disposed, landscape=" + this.landscapeView.getLandscape()
                )
            }
            return
        }
        val ct = view.getLandscapeContext()
        val isLightOn = ct.light.isActive() && this.lightEnabled
        var distance = this.getDistanceMeters()
        // Falls back to worldZ over pixels per meter when a projector exists, and otherwise to
        // 1000 m with a logged report, so the transforms always get a number.
        if (distance.isNaN()) {
            if (this.landscapeView.hasProjector()) {
                distance = this.getWorldZ() / this.landscapeView.getProjector().pixelsPerMeter
            }
            if (distance.isNaN()) {
                ErrorReporter.logException(IllegalStateException("distance is NaN"))
                distance = 1000f
            }
        }
        ct.updateColorTransform(this.dayTransform, distance)
        ct.updateColorTransform(this.nightTransform, distance, "light")
        this.daySprite.setColorTransform(this.dayTransform)
        this.nightContainer.setVisible(isLightOn)
        // The night transform is applied only while that layer is visible.
        if (isLightOn) {
            this.nightContainer.setColorTransform(this.nightTransform)
        }
    }

    override fun doDispose() {
        this.landscapeView.getLandscapeContext().deltaSignal.removeListener(this.deltaListener)
        this.tapListener.detach()
        super.doDispose()
    }

    /**
     * Colors are first applied once the actor is on the stage, not in init.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        this.refreshLight()
    }

    override fun tick(millis: Long) {
        super.tick(millis)
        // Flicker the night glow with a randomly chosen period and rate
        if (this.nightContainer.isVisible) {
            this.blinkPhase += this.blinkRate * millis
            // Example draw r = 0.5: the period becomes min(1.1, 1) = 1 and the rate 0.25 / 1000
            // per ms, so the next cycle lasts 4000 ms.
            if (this.blinkPhase > this.blinkPeriod) {
                this.blinkPhase = 0f
                this.blinkPeriod =
                    kotlin.math.min((Random2.nextFloat() * 0.8 + 0.7), 1.0).toFloat()
                this.blinkRate = (Random2.nextFloat() * 0.4f + 0.05f) / 1000f
            }
            // Triangle wave: 0 at the start and end of a cycle and blinkPeriod at its middle. With
            // period 1, the middle gives the body min(1, 0.4) = 0.4 and the glow 1, while the ends
            // give 0.2 and 0.
            val alpha =
                (this.blinkPeriod - 2 * (abs(this.blinkPhase - this.blinkPeriod / 2))).toDouble()
            val bodyAlpha = kotlin.math.min(1.0, (0.2 + 0.2 * alpha)).toFloat()
            this.nightBody.setAlpha(bodyAlpha)
            val glowAlpha = kotlin.math.min(1.0, (0 + 1.8 * alpha)).toFloat()
            this.nightGlow.setAlpha(glowAlpha)
        }
    }

    init {
        this.name = "pumpkin"
        this.setInteractive(true)
        val tree = checkNotNull(AppServices.instance.getResources().getActorResources().spriteTree)
        val bitmap = tree.findSprite("PumpkinDay") as Sprite
        bitmap.name = "day"
        this.daySprite = bitmap
        this.getContainer().addChild(this.daySprite)
        val container = tree.buildDisplayObject("PumpkinNight") as DisplayObjectContainer
        container.name = "night"
        this.nightContainer = container
        this.getContainer().addChild(this.nightContainer)
        val size = Point2()
        // width and height keep the drawn bounds; only the hit rect below is enlarged.
        DisplayUtil.getBounds(this, size)
        this.setWidth(size.x)
        this.setHeight(size.y)
        // Keep the touch area at least 30 density units on each side
        size.x = MathUtil.max(size.x, 30f * DeviceProfile.getDensity())
        size.y = MathUtil.max(size.y, 30f * DeviceProfile.getDensity())
        // The hit rect is centered on the actor's origin.
        this.setHitRect(Rect2(-size.x / 2, -size.y / 2, size.x, size.y))
        this.nightBody = this.nightContainer.getChildByNameOrNull("body") as DisplayObject
        this.nightGlow = this.nightContainer.getChildByNameOrNull("innerGlow") as DisplayObject
        this.dayTransform = ColorTransforms.create()
        this.nightTransform = ColorTransforms.create()
        this.deltaListener = object : EventListener<DeltaEvent?> {
            override fun onEvent(value: DeltaEvent?) {
                // Events after dispose are ignored, since refreshLight needs a live view.
                if (isDisposed) {
                    return
                }
                val delta = (value as DeltaEvent).delta as LandscapeContextDelta
                if (delta.all || delta.light) {
                    refreshLight()
                }
            }
        }
        this.tapListener.attach(this, completionListener)
        landscapeView.getLandscapeContext().deltaSignal.addListener(deltaListener)
    }
}
