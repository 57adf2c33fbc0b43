package y5

import app.armature2.Armature
import app.armature2.ArmatureHolder
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * A body drawn by armatures in [container]: one armature (a view, e.g. "Profile") shows at a time
 * and plays the selected animation while the body plays; its owner advances it by [update].
 */
abstract class ArmatureBody(container: DisplayContainer) : ArmatureHolder(container) {
    /** The armature shown now; null before a view is chosen. */
    @get:JvmName("armatureValue")
    val armature: Armature?
        get() = getArmature()

    @get:JvmName("isPlayingValue")
    @set:JvmName("setPlayingValue")
    var isPlaying: Boolean
        get() = isPlaying()
        set(value) = setPlaying(value)

    /** The body's picture (its container), which takes the creature's colour transform. */
    val content: DisplayObject
        get() = display

    /** Told when the body changes (another armature is shown). */
    val onChange: Signal<Any?>
        get() = getChangedEvent()

    override fun createArmature(name: String): Armature =
        getArmatureFactory().getArmature(name).also { if (it.name == null) it.name = name }

    /** The armature [name], created on first use; null when the body has none by that name. */
    fun getArmature(name: String): Armature? =
        try {
            getOrCreateArmature(name)
        } catch (e: IllegalStateException) {
            null
        }

    /** The armature [name] (e.g. "Sit"); null when the body has none by that name. */
    fun findArmature(name: String): Armature? = getArmature(name)

    /** Shows the armature [name] (the body's view, e.g. "Profile"). */
    fun setView(name: String) {
        setArmature(name)
    }

    /** Chooses the animation [name]; a started body plays it at once, over and over. */
    fun selectAnimation(name: String) {
        setTrackName(name)
        val arm = getArmature() ?: return
        if (isStarted()) arm.animation.playLooped(name) else arm.animation.setTrackToPlay(name)
    }

    fun setAnimation(name: String) = selectAnimation(name)

    /** Starts the selected animation. */
    fun startAnimation() {
        play()
    }

    /** Makes sure the selected animation runs (after the animation or view changed). */
    fun refresh() {
        if (!isStarted()) play()
    }

    fun setPlay(value: Boolean) {
        isPlaying = value
    }

    /** Scales the body's picture, keeping its facing (the sign of its x scale). */
    fun setBodyScale(scale: Float) {
        display.scaleX = if (display.scaleX < 0f) -scale else scale
        display.scaleY = scale
    }
}
