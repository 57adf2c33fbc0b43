package train

import app.thunder.TimeDelta
import audio.Metrics
import audio.SoundLoop
import landscape.LandscapeView3
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import kotlin.math.abs

/**
 * The van that pulls a train: a locomotive. Its parts are looked up in its picture by
 * [attachParts]: the wheels "wheel1" (front) and "wheel2" (rear) turn as the train runs (by
 * [getWheelRotationFactor], 1 / wheel radius, see [setBoilerHeight]), "extraPart" and
 * "extraPart2" are optional parts coloured with the body. Its engine sound loops while it plays,
 * the louder the nearer the train is to its cruise speed (the sooner with a higher [engineRate]),
 * and its horn sounds when it is pressed.
 */
abstract class VehicleSprite(
    train: Train,
    landscapeView: LandscapeView3,
    dob: DisplayObjectContainer
) : Van(train, landscapeView, dob) {
    open val engineSoundPath: String? = null
    open val hornSoundPath: String? = null
    open val engineRate: Float = 1f

    private var frontWheel: DisplayObject? = null
    private var rearWheel: DisplayObject? = null
    protected var extraPart: DisplayObject? = null
    protected var extraPart2: DisplayObject? = null
    private var engineLoop: SoundLoop? = null

    fun train(): Train = train

    /** The height of the boiler's axis over the rails: the driving wheels' radius. */
    fun setBoilerHeight(value: Float) {
        height = value
    }

    fun setBodyLength(value: Float) {
        width = value
    }

    fun attachParts(container: DisplayObjectContainer) {
        frontWheel = container.getChildByNameOrNull("wheel1")
        rearWheel = container.getChildByNameOrNull("wheel2")
        extraPart = container.getChildByNameOrNull("extraPart")
        extraPart2 = container.getChildByNameOrNull("extraPart2")
    }

    fun getFrontWheel(): DisplayObject? = frontWheel

    fun getRearWheel(): DisplayObject? = rearWheel

    fun getWheelRotationFactor(): Float = tickScale

    /** The engine's loop sound (under "yolib/"); none when null. */
    open fun getSteamSoundName(): String? = engineSoundPath

    open fun getHornSoundName(): String? = hornSoundPath

    open fun getHornVolume(): Float = 1f

    open fun getEngineVolume(): Float = Metrics.getVolume() * 0.05f

    private var adding = false
    private var pendingPlay: Boolean? = null

    /**
     * While the vehicle comes on stage the play state waits until its parts made there (a
     * subclass's, after its base's doStageAdded) are in place, see [doAfterChildrenAdded].
     */
    override fun setPlay(value: Boolean) {
        if (adding) {
            pendingPlay = value
            return
        }
        super.setPlay(value)
        engineLoop?.setPlay(value)
    }

    override fun doAfterChildrenAdded() {
        super.doAfterChildrenAdded()
        adding = false
        pendingPlay?.let {
            pendingPlay = null
            setPlay(it)
        }
    }

    override fun onPressed() {
        getHornSoundName()?.let { playSound(it, getHornVolume()) }
    }

    override fun onAttached() {
        doApplyColorTransform()
    }

    /** Colours the parts for the distance and the light. */
    protected open fun doApplyColorTransform() {
        super.onAttached()
    }

    override fun onContextDelta(delta: LandscapeContextDelta) {
        doUpdate(delta)
    }

    /** The landscape's context changed: by default the colours follow the light. */
    protected open fun doUpdate(delta: TimeDelta) {
        if (delta.allChanged || delta.lightChanged) updateColors()
    }

    override fun doStageAdded() {
        adding = true
        super.doStageAdded()
        val name = getSteamSoundName() ?: return
        val sounds = context.soundContext ?: return
        engineLoop = SoundLoop(sounds.soundManager, "yolib/$name").also {
            it.setPlay(false)
            it.start()
        }
    }

    override fun doStageRemoved() {
        engineLoop?.dispose()
        engineLoop = null
        super.doStageRemoved()
    }

    override fun tick(dtMs: Long) {
        super.tick(dtMs)
        val loop = engineLoop ?: return
        val cruise = train.scale
        val share = if (cruise > 0f) abs(train.vx) / cruise else 0f
        loop.setVolume(getEngineVolume() * (0.3f + 0.7f * (share * engineRate).coerceIn(0f, 1f)))
        loop.setPan((train.screenX / landscapeView.viewWidth * 2 - 1).coerceIn(-1f, 1f))
    }
}
