package app.gift

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.abs

/**
 * A gift particle (box, star or stripe) thrown by [ParticleEmitter].
 */
class Particle(
	private val host: ParticleEmitter,
	mc: DisplayContainer) {
	/**
	 * Scales are recorded on activate but never read in the code shown.
	 */
	private var lastScaleX = 0f
	private var lastScaleY = 0f

	private val id: Long = idCounter++

	val displayObject: DisplayObject

	/**
	 * Horizontal position.
	 */
	var x = 0f

	/**
	 * Vertical position.
	 */
	var y = 0f

	/**
	 * Horizontal velocity.
	 */
	var vx: Float = 0.toFloat()

	/**
	 * Vertical velocity.
	 */
	var vy: Float = 0.toFloat()

	/**
	 * Rotation angle.
	 */
	var rotation = 0f

	/**
	 * Bounce coefficient (0..1).
	 */
	var bounce = 0.4f

	var drag = 0.6f

	/**
	 * When particle position goes below that y value, bouncing algorithm starts.
	 */
	var groundY = 0f

	var spins: Boolean = false
	var swings: Boolean = false

	/**
	 * While true, the particle is in the host's particle list; deactivate clears it.
	 */
	var alive: Boolean = false

	init {
		this.displayObject = mc
		mc.name = "particle-$id"
		mc.setInteractive(false)
	}

	fun activate() {
		alive = true
		lastScaleX = displayObject.scaleX
		lastScaleY = displayObject.scaleY
		host.addParticle(this)
	}

	fun deactivate() {
		host.removeParticle(this)
		alive = false
	}

	fun update(elapsed: Long) {
		var elapsed = elapsed
		// Caps a frame step at 50 ms, so a long pause cannot throw a particle far past its ground
		// in one update.
		if (elapsed > 50) elapsed = 50
		var r: Float
		var spinSpeed: Float

		// Gravity applies only above groundY; it is 0.02 squared, 0.0004 per ms²,
		// multiplied by the emitter scale.
		val a = if (y < this.groundY) host.gravity * host.scale else 0f

		var ax: Float
		if (y == this.groundY && vx != 0f) {
			ax = (-GROUND_RESISTANCE * vx) / 1000
			// if we would slow down with the given acceleration too much then we just stop horizontal movement
			if ((vx + ax * elapsed) * vx < 0) {
				vx = 0f
				ax = 0f
			}
		} else {
			ax = 0f
		}
		vx += ax * elapsed
		var avy = a * elapsed
		if ((vy + avy) * vy == -1f) {
			avy = 0f
		}
		// Gravity is dropped for a step that would land below groundY, so the landing speed does
		// not grow on the final step.
		if (y + (vy + avy) * elapsed > this.groundY) {
			avy = 0f // no gravity once the next step would reach the ground
		}
		vy += avy
		x += vx * elapsed
		y += vy * elapsed

		// On landing, y snaps to groundY, horizontal speed keeps 75%, and vertical speed reverses
		// scaled by bounce; with bounce 0.4, vy 0.3 becomes -0.12.
		if (vy > 0 && y > groundY) {
			y = groundY
			vx *= 0.75f
			vy = -bounce * vy
			if (abs(vy) < 0.01f * host.scale) {
				vy = 0f
				if (vx == 0f) {
					deactivate()
					return
				}
			}
		}

		// Near-zero horizontal speed is zeroed; a particle that also has no vertical speed
		// deactivates and leaves the emitter list.
		if (abs(vx) < 0.005f * host.scale) {
			vx = 0f
			if (vy == 0f) {
				deactivate()
				return
			}
		}

		// Spin rate follows horizontal speed: vx 0.02 at scale 1 gives 0.003 rad per ms.
		spinSpeed = vx * 0.15f / host.scale

		if (spins && vx != 0f) { //only Box rotates
			if (abs(spinSpeed) < ROTATION_SPEED) {
				// too slow: finish the current turn at a fixed speed, then stop at zero
				spinSpeed = 0f
				if (rotation != 0f) {
					val speed = if (vx > 0) ROTATION_SPEED else -ROTATION_SPEED
					val nextRotation = rotation + speed * elapsed
					if (speed > 0 && nextRotation > 2 * Math.PI
						|| speed < 0 && nextRotation < 0
					) {
						rotation = 0f
					} else {
						spinSpeed = speed
					}
				}
			}
		}

		r = rotation + spinSpeed * elapsed
		// Keeps the rotation in 0..2π; adding 2π first keeps a small negative turn from leaving a
		// negative remainder.
		rotation = ((r + 2 * Math.PI) % (2 * Math.PI)).toFloat()
		displayObject.x = x
		displayObject.y = y
		displayObject.rotation = rotation
	}

	companion object {
		private var idCounter: Long = 0
		private const val GROUND_RESISTANCE = 1.5f
		private const val ROTATION_SPEED = 0.0055f
	}
}
