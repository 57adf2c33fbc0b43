/*
 * Draws and animates a steam locomotive sprite: it takes named child parts from a given container
 * and adds an engine armature, an engineer figure and a headlight to it. Smoke and steam puff
 * emitters are made only when the sprite comes on stage. Each tick drives the armature speed and
 * the wheel rotation from the train's horizontal velocity, and lets steam power fade while the
 * train moves. doStageAdded must run before tick, doUpdate or doPlayChange, because they read the
 * lateinit steamPuff without a guard. The train's state event listener is added on stage and
 * removed again in doStageRemoved.
 */
package train

import app.thunder.TimeDelta
import app.armature2.Armature
import app.theme.Engineer
import color.concatColorMatrix
import color.createColorMatrix
import color.setColor
import landscape.LandscapeView3
import core.Direction
import util.FloatRange
import audio.Metrics
import puff.PuffView
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2

class Locomotive: VehicleSprite {
    private val hornSound = "train/train_horn_01"
    private val hornVolume = 1.0f
    private val steamSound = "train/steam_engine_loop.ogg"
    /**
     * Fixed when the object is built, so a later change of the Metrics scale does not reach it.
     */
    private val engineVolume = Metrics.getScale() * 0.045f

    private lateinit var smokePuff: PuffView
    private lateinit var steamPuff : PuffView
    private val bodyPart: DisplayObjectContainer
    private val colorPart: DisplayObjectContainer
    private val tenderBlack: DisplayObjectContainer
    private val tenderColor: DisplayObjectContainer
    private val top: DisplayObjectContainer
    private val wheel3: DisplayObjectContainer
    /**
     * One matrix is reused on every colour pass and shared by all tinted parts, so each pass
     * overwrites it.
     */
    private val matrix = createColorMatrix()
    override val container: DisplayObjectContainer
    private var engineArmature: Armature
    private val headlight: DisplayObject
    /**
     * Runs from 1 (full steam) down to just below 0; tick resets it to 1 when it passes 0.
     */
    private var power = 1f

    private var rotatedPart: DisplayObjectContainer

    /**
     * A cast of a null lookup throws in Kotlin, so each named child read below must exist in
     * container or construction fails.
     */
    constructor(train: Train, landscapeView: LandscapeView3, container: DisplayObjectContainer, engineArmature: Armature, engineer: Engineer, headlight: DisplayObject) : super(train, landscapeView, container) {
        this.container = container
        this.engineArmature = engineArmature
        this.headlight = headlight

        bodyPart = container.getChildByNameOrNull("locomotive_body") as DisplayObjectContainer
        colorPart = container.getChildByNameOrNull("lokomotiv_color") as DisplayObjectContainer
        tenderBlack = container.getChildByNameOrNull("tender_black") as DisplayObjectContainer
        tenderColor = container.getChildByNameOrNull("tender_color") as DisplayObjectContainer
        top = container.getChildByNameOrNull("top") as DisplayObjectContainer
        wheel3 = container.getChildByNameOrNull("wheel3") as DisplayObjectContainer

        this.engineArmature.getAnimationState().setAnimation(STOP)
        this.engineArmature.getAnimationState().setTimeScale(1f)

        val scale = landscapeView.getGlobalScale()
        val docker = this.engineArmature.getDisplayObject()
        docker.setX(-25.8f * scale)
        docker.setY(-157.35f * scale)
        // Puts the armature just below the container's current topmost child rather than on top.
        container.addChildAt(docker, container.getChildren().size - 1)

        // Sizes are given in unscaled units and multiplied by the landscape's global scale, the
        // same as the offsets above.
        setBoilerHeight(18.7250f * scale)
        setBodyLength(471.0f * scale)
        attachParts(container)
        rotatedPart = wheel3.getChildByNameOrNull("rotatedPart") as DisplayObjectContainer

        // add engineer
        engineer.autodispose = true
        // At index 0 the engineer is drawn behind every other part.
        container.addChildAt(engineer, 0)
        engineer.setX(272 * scale)
        engineer.setY(-65 * scale)

        // add head_light
        headlight.setX(30 * scale)
        headlight.setY(-74 * scale)
        headlight.name = "head_light"
        // A zero-size rectangle, so the headlight adds no hit area.
        headlight.setHitRect(Rect2(0f, 0f, 0f, 0f))
        container.addChild(headlight)
    }

    private fun createSmokePuff() {
        val parent = this.train().parent ?: throw IllegalStateException("Required value was null.")
        // A puff container of this name is reused across locomotives on the same parent; otherwise
        // a new one is made.
        var puffContainer = parent.getChildByNameOrNull("smokePuffContainer") as DisplayObjectContainer?
        if (puffContainer == null) {
            puffContainer = DisplayObjectContainer()
            puffContainer.name = "smokePuffContainer"
        }
        parent.addChild(puffContainer!!)

        val mc = this.landscapeView.getLandscape().getAssets().getTask().spriteTree ?: throw IllegalStateException("Required value was null.")
        smokePuff = PuffView(mc.getSymbol("Puff2"), puffContainer)
        smokePuff.setX(47 * getLandscapeVectorScale())
        smokePuff.setY(-120 * getLandscapeVectorScale())
        val scale = 1f * getLandscapeVectorScale()
        smokePuff.setScaleX(scale)
        smokePuff.setScaleY(scale)
        container.addChildAt(smokePuff, 0)
        // Starts with the current weather; doUpdate keeps these in step afterwards.
        smokePuff.setTemperature(getTemperature())
        smokePuff.setWind(getWind())
        smokePuff.start()
        smokePuff.setPlay(isPlay())

    }

    private fun createSteamPuff() {
        val parent = this.train().parent ?: throw IllegalStateException("Required value was null.")
        var puffContainer = parent.getChildByNameOrNull("steamPuffContainer") as DisplayObjectContainer?
        if (puffContainer == null) {
            puffContainer = DisplayObjectContainer()
            puffContainer.name = "steamPuffContainer"
        }
        parent.addChild(puffContainer!!)

        val mc = this.landscapeView.getRoot().getLandscape().getAssets().getTask().spriteTree ?: throw IllegalStateException("Required value was null.")
        steamPuff = PuffView(mc.getSymbol("Puff2"), puffContainer)
        steamPuff.setX(61 * getLandscapeVectorScale())
        steamPuff.setY(-23 * getLandscapeVectorScale())
        val scale = 1f * getLandscapeVectorScale()
        steamPuff.setScaleX(scale)
        steamPuff.setScaleY(scale)
        // Places the emitter origin 200 units on the side opposite the sign of the train's
        // direction.
        steamPuff.originX = -Direction.toSign(this.train().getDirection()) * 200f
        steamPuff.originY = 0f
        // Needs steamPuff assigned just above, since it writes the puff's fields from the current
        // power.
        updateSteamParams()
        container.addChildAt(steamPuff, 0)
        steamPuff.setTemperature(getTemperature())
        steamPuff.setWind(getWind())
        // Steam only flows at once if the train is already stopped; otherwise the state listener
        // or later code turns it on.
        steamPuff.setEmitting(false)
        steamPuff.setPlay(isPlay())
        if (this.train().isStopped()) {
            steamPuff.start()
            steamPuff.setEmitting(true)
            steamPuff.intensity = 1f
        }
    }

    override fun getSteamSoundName(): String = this.steamSound

    override fun getHornSoundName(): String = this.hornSound

    override fun getHornVolume(): Float = this.hornVolume

    override fun getEngineVolume(): Float = this.engineVolume

    /**
     * Sets the play state of the puffs.
     * @param value true to play
     */
    override fun doPlayChange(value: Boolean) {
        // smokePuff is checked here, but steamPuff is not, so this relies on doStageAdded having
        // run.
        if (::smokePuff.isInitialized) {
            smokePuff.setPlay(value)
        }
        steamPuff.setPlay(value)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Removed before the puffs are disposed, so the listener cannot reach a disposed
        // steamPuff.
        this.train().getStateEvent().remove(steamListener)
        if (::smokePuff.isInitialized) {
            if (!smokePuff.isDisposed()) smokePuff.dispose()
        }
        if (!steamPuff.isDisposed()) steamPuff.dispose()
    }

    override fun doUpdate(delta: TimeDelta) {
        if (::smokePuff.isInitialized) {
            smokePuff.setTemperature(getTemperature())
            smokePuff.setWind(getWind())
        }
        steamPuff.setTemperature(getTemperature())
        steamPuff.setWind(getWind())

        super.doUpdate(delta)
    }

    override fun tick(dtMs: Long) {
        // A velocity of 0.05 gives time scale 1; 0.1 plays the armature twice as fast, and a
        // negative vx gives a negative scale.
        this.engineArmature.getAnimationState().setTimeScale(this.train().vx / 0.05f)
        if (isPlay()) {
            this.engineArmature.advance(dtMs)
        }
        val vx = this.train().vx

        // Each wheel turns by distance times factor: vx 0.05 over 20 ms with factor 2 turns by
        // -2.0 per tick.
        var r = -(vx * dtMs) * getWheelRotationFactor()

        getFrontWheel()?.let { it.setRotation(it.getRotation() + r) }
        getRearWheel()?.let { it.setRotation(it.getRotation() + r) }
        rotatedPart.setRotation(rotatedPart.getRotation() + r)
        // Power only fades while steam is active and the train moves; a NaN power skips the fade
        // entirely.
        if (this.steamPuff.isActive() && !this.train().isStopped() && !this.power.isNaN()) {
            // max power = 1
            // min power = 0
            this.setPower(this.power - 0.001f * dtMs)
            this.steamPuff.intensity = this.power * 1f
            // Past zero, the power goes back to 1 for the next burst and the steam puff stops
            // emitting.
            if (this.power < 0f) {
                this.setPower(1f)
                this.steamPuff.setEmitting(false)
            }
        }

        super.tick(dtMs)
    }

    override fun doApplyColorTransform() {
        if (getStage() == null) return
        // Depth ratio of the sprite to the projector's focal length picks the colour transform for
        // its distance.
        val dz = getWorldZ() / this.landscapeView.getProjector().focalLength
        getContext().computeColorTransform(this.matrix, dz)
        if (::smokePuff.isInitialized) {
            val filter = smokePuff.getContent()
            val it = filter.requestColorTransform()
            // The smoke starts from a fixed colour, and then the depth matrix is multiplied onto
            // it.
            setColor(it, 0x6E6D68)
            concatColorMatrix(it, this.matrix, it)
            filter.applyColorTransform()
        }
        // the first colouring, as the locomotive comes on stage, runs before its puffs are made;
        // doStageAdded colours them again once they are
        if (::steamPuff.isInitialized) steamPuff.getContent().setColorTransform(this.matrix)
        bodyPart.setColorTransform(this.matrix)
        colorPart.setColorTransform(this.matrix)
        tenderBlack.setColorTransform(this.matrix)
        tenderColor.setColorTransform(this.matrix)
        top.setColorTransform(this.matrix)
        this.engineArmature.getDisplayObject().setColorTransform(this.matrix)
        this.extraPart?.setColorTransform(this.matrix)
        this.extraPart2?.setColorTransform(this.matrix)
        wheel3.setColorTransform(this.matrix)

        // The headlight shows only when the light model is on, and then it gets a "light"
        // transform of its own.
        headlight.setVisible(getContext().lightModel.isLightOn())
        if (headlight.isVisible()) {
            val it = headlight.requestColorTransform()
            getContext().computeColorTransform(it, dz, "light")
            headlight.applyColorTransform()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Puffs need the train's parent, which is only there once the sprite is on stage.
        createSmokePuff()
        createSteamPuff()
        doApplyColorTransform()
        // Subscribed last, after steamPuff exists, because the listener writes to it.
        this.train().getStateEvent().add(steamListener)
    }

    private fun getWind(): Float {
        val w = getContext().getWindSpeed()
        // A NaN wind speed from the context is passed on as calm.
        return if (w.isNaN()) 0f else w
    }

    private fun getTemperature(): Float {
        return getContext().getWeather().temperature.getValue()
    }

    private val steamListener = object : EventListener<Boolean?> {
        override fun onEvent(value: Boolean?) {
            // A null state is ignored; true turns steam on at full power with a sound, and false
            // only resets power.
            if (value != null) {
                if (value) {
                    steamPuff.setEmitting(value)
                    setPower(1f)
                    train().playSound("train/train_steam")
                } else setPower(1f)
            }
        }
    }


    /**
     * Steam power, 1 is full steam and 0 is none.
     */
    private fun setPower(value: Float) {
        // An unchanged value skips updateSteamParams, so equal writes cost nothing.
        if (this.power == value) return
        this.power = value
        updateSteamParams()
    }

    private fun updateSteamParams() {
        steamPuff.intensity = 1 * this.power
        steamPuff.minDelay = 500L
        steamPuff.maxDelay = 800L
        steamPuff.sizeRange = FloatRange(10f, 48f)
        // t equals f, so the speed range runs from 0 to 2f: power 1 gives 0 to 1.5, and power 0.5
        // gives 0 to 1.0.
        val f = 0.5f * this.power + 0.25f
        val t = f / 100f * 100f
        steamPuff.speedRange = FloatRange(f - t, f + t)
        // Alpha falls linearly from 0.4 at full power to 0.2 at zero.
        steamPuff.puffAlpha = 0.2f * this.power + 0.2f
    }

    companion object {
        const val STOP = "default"
    }
}
