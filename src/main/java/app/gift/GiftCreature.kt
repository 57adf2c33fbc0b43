/*
 * Extends the Creature base class so that a tap throws a burst of gift particles. It owns one
 * ParticleEmitter, steps its particles on every tick after the base tick, and drops the emitter's
 * container on exit and dispose.
 */
package app.gift

import street.creature.StreetCreatureContext as CreatureContext
import app.theme.Engineer as Creature
import rs.lib.mp.pixi.InteractionEvent

class GiftCreature(creatureContext: CreatureContext) : Creature(creatureContext) {
	val particles: ParticleEmitter

	init {
		val creature = this
		interactive = true
		autoStart = false
		this.particles = ParticleEmitter(creature)
	}

	override fun isDone(): Boolean {
		return state == Creature.STATE_DONE
	}


	override fun doDispose() {
		particles.releaseContainer()
		super.doDispose()
	}

	override fun doExited() {
		super.doExited()
		// With the container cleared, the next emit builds a new one under whatever parent the
		// creature has then.
		particles.detachContainer()
	}

	override fun doTap(event: InteractionEvent) {
		super.doTap(event)
		emitParticles()
	}

	fun emitParticles() {
		particles.emit()
	}

	override fun tick(frameTime: Long) {
		super.tick(frameTime)
		particles.updateParticles(frameTime)
	}
}
