/*
 * Caches armatures by name under one display container and keeps just the selected one attached. A
 * subclass supplies createArmature and the factory. setArmature swaps the attached armature and
 * carries the current track and started state across. started controls whether animations play,
 * while playing only controls whether update advances time, so both play and setPlaying(true) are
 * needed for motion.
 */
package app.armature2

import core.Logger
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import java.util.HashMap

/**
 * Manages collection of armatures that share single display parent.
 * Only one armature can be visible at a time.
 */
abstract class ArmatureHolder(val display: DisplayContainer) {

	private var armature: Armature? = null

	private lateinit var armatureFactory: ArmatureFactory
	private var trackName: String? = null
	private var playing = false
	private var started = false
	private var disposed = false
	private val changedEvent = Signal<Any?>()
	private val armatures = HashMap<String, Armature>()
	/**
	 * NaN means no time scale was set, so addArmature leaves new armatures at their own scale.
	 */
	private var timeScale = Float.NaN

	fun addArmature(a: Armature) {
        val name = checkNotNull(a.name)
        armatures[name] = a
		if (!timeScale.isNaN()) {
            a.getAnimationState().setTimeScale(timeScale)
        }
    }

	fun update(timeMs: Long) {
		if (!this.playing) return
        // Throws if playing is set while no armature is selected.
        checkNotNull(this.armature).advanceTime(timeMs)
	}

	fun dispose() {
		setArmature(null)
		armatures.forEach { (_, a) ->
            a.dispose()
        }
		// The disposed armatures stay in the map.
		disposed = true
	}

	protected open fun onArmatureChanged() {

	}

	protected fun getArmatureFactory() = this.armatureFactory

	fun getArmature() = this.armature

	fun getChangedEvent() = this.changedEvent

	fun isPlaying() = this.playing

	/** Whether play() has started the animation (until stop()). */
	fun isStarted(): Boolean = this.started

	fun getOrCreateArmature(name: String): Armature {
		var arm = armatures[name]
		if (arm != null) return arm
		arm = createArmature(name)
		addArmature(arm)
		return arm
	}

	fun requireArmature(): Armature = checkNotNull(this.armature)

	fun setArmature(name: String?): Armature? {
		// Selecting the current name, including null when nothing is selected, returns without
		// notifying listeners; clearing with null also returns before the change notifications.
		if (this.armature?.name == name) return this.armature

		val oldArm = this.armature
		if (oldArm != null) {
			val oldDob = oldArm.getDisplay()
			if (oldDob.parent != null) {
				this.display.removeChild(oldDob)
			}
			if (started) {
				oldArm.getAnimationState().stop()
            }
			this.armature = null
		}

		if (name == null) return null

		val arm = getOrCreateArmature(name)
		this.display.addChild(arm.getDisplay())
		this.armature = arm
		if (this.started) {
			arm.getAnimationState().play(this.trackName)
		}
		else {
			// Before play(), the track is only queued, so a later play() can start it.
			arm.getAnimationState().setTrackToPlay(this.trackName)
		}
		onArmatureChanged()
		changedEvent.dispatch(null)
		return arm
	}

	fun setTrackName(name: String) {
		if (this.trackName == name) return
		// The new track reaches the animation only when an armature is next selected or when play
		// starts it.
		this.trackName = name
	}

	protected fun setArmatureFactory(factory: ArmatureFactory) {
        this.armatureFactory = factory
    }

	fun setPlaying(value: Boolean) {
        this.playing = value
    }

	fun setTimeScale(scale: Float) {
		if (this.timeScale == scale) return
		this.timeScale = scale
		armatures.forEach { (_, arm) ->
			arm.getAnimationState().setTimeScale(scale)
		}
	}

	fun play() {
        if (this.started) return

		// started is set even when playback cannot begin, so a later setArmature starts the track
		// automatically.
		this.started = true
		val arm = this.armature
		val trackName = this.trackName
		if (arm == null || trackName == null) {
			Logger.warn("no armature selected or track name is not set, skipped")
			return
		}

		val animationState = arm.getAnimationState()
		if (!animationState.isPlaying()) {
			animationState.play(trackName)
		}
        checkNotNull(animationState.getState()).play()
    }

	fun stop() {
        if (this.started == false) return

		this.started = false
		// Nothing else to stop if playback has started but no armature is selected.
		val arm = this.armature ?: return
		val animationState = arm.getAnimationState()
		if (animationState.isPlaying()) {
			animationState.stop()
		}
	}

	abstract fun createArmature(name: String): Armature
}
