/*
 * Spawns gift particles for one GiftCreature and steps them. emit inserts a container into the
 * owner's parent right after the owner, or reuses the one already there. It converts the owner's
 * origin into that container's coordinates and launches a random batch of boxes, stripes and stars
 * upward from that point. Each Particle adds itself through addParticle when activated and removes
 * itself through removeParticle when it comes to rest. So the list that updateParticles walks on
 * every owner tick can shrink during the walk.
 */
package app.gift

import landscape.ParticleFader
import random.Random2
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Point2
import sampling.RandomUtils

class ParticleEmitter(private val owner: GiftCreature) {
	private var container: DisplayContainer? = null
	private val tempPoint = Point2()
	private val particles: MutableList<Particle>
	var scale: Float = 1f
		private set
	val gravity = Math.pow(0.02f.toDouble(), 2.0).toFloat()

	var listener: ParticleFader? = null

	init {
		this.particles = ArrayList()
	}

	/**
	 * Returns Box instance.
	 * @return
	 */
	private fun createGiftBox(): Particle {
		val mc = owner.requireLandscapeView().requireSpriteTree().buildDisplayObject("GiftBox") as DisplayContainer //instance of Box is its graphics only
		val ribbon = mc.getChildByName("ribbon")
		val body = mc.getChildByName("body")
		val colors = PALETTE
		// Picks an even index so body and ribbon take adjacent palette entries: with 12 colors,
		// nextFloat 0.7 gives 4.2, floored to 4, so ci is 8 and the ribbon uses entry 9; ci is at
		// most 10.
		val ci = Math.floor((Random2.nextFloat() * colors.size / 2f).toDouble()).toFloat().toInt() * 2 //random pair index
		body.setColor(colors[ci])
		ribbon.setColor(colors[ci + 1])
		val s = ((Random2.nextFloat() * 0.4 + 0.4) * owner.scale).toFloat()
		mc.scaleX = s
		mc.scaleY = s
		val p = Particle(this, mc)
		p.spins = true
		p.bounce = (0.4 + Random2.nextFloat() * 0).toFloat()
		return p
	}

	private fun createGiftStar(): Particle {
		val mc = owner.requireLandscapeView().requireSpriteTree().buildDisplayObject("GiftStar") as DisplayContainer
		mc.setColor(0xFFE868)
		val s = ((Random2.nextFloat() * 0.4 + 0.3) * owner.scale).toFloat()
		mc.scaleX = s
		mc.scaleY = s
		val p = Particle(this, mc)
		p.spins = false
		p.bounce = (0.4 + Random2.nextFloat() * 0.1).toFloat()
		return p
	}

	private fun createGiftStripe(): Particle {
		val mc = owner.requireLandscapeView().requireSpriteTree().buildDisplayObject("GiftStripe") as DisplayContainer
		var stripeColor = RandomUtils.randomElement(PALETTE)
		mc.setColor(stripeColor)

		val s = ((Random2.nextFloat() * 0.2 + 0.3) * owner.scale).toFloat()
		mc.scaleX = s
		mc.scaleY = s
		val p = Particle(this, mc)
		p.swings = true
		p.bounce = 0.2f
		p.drag = 0f
		return p
	}

	fun releaseContainer() {
		if (container != null) {
			container = null
		}
	}

	fun detachContainer() {
		container = null
	}

	fun emit() {
		// A container that has been cleared or taken off its parent is rebuilt, so particles are
		// drawn just above the owner again.
		if (container == null || container!!.parent == null) {
			val ownerParent = owner.requireParent()
			val sceneIndex = ownerParent.children.indexOf(owner)

			container = DisplayContainer()
			container!!.name = "particleContainer"

			// place the container between the owner and the next child in depth
			var z = owner.worldZ + 1f
			if (sceneIndex < ownerParent.children.size - 1) {
				val child = ownerParent.getChildAt(sceneIndex + 1)
				val nextZ = ActorObject.findWorldZ(child)
				if (!nextZ.isNaN()) {
					// Puts the container halfway in depth between the owner and its next sibling:
					// owner worldZ 10 and sibling 14 give 12. If the owner is the last child or
					// the sibling has no world Z (NaN), z stays at worldZ + 1.
					z = owner.worldZ + (nextZ - owner.worldZ) / 2
				}
			}
			container!!.setPseudoZ(z)

			ownerParent.addChildAt(container!!, sceneIndex + 1)
		}
		val c = container!!
		val p = tempPoint
		p.x = 0f
		p.y = 0f
		val local = c.globalToLocal(owner.localToGlobal(p))
		// Normalizes to the owner's size: scale times baseScale of 0.35 gives 1 and 0.7 gives 2.
		// Velocities, ground offsets and the particles' gravity and rest thresholds all multiply
		// by this.
		scale = owner.scale * owner.baseScale / 0.35f
		var n = 20
		val count = RandomUtils.interpolateInt(8, 20)
		// rarely the whole emission consists of stars only
		val emitterType = if (Random2.nextFloat() < 0.1)
			2
		else
			1
		var particleScale = (Random2.nextFloat() * 0.4 + 0.8).toFloat()
		// A 10% roll keeps n at 20 with size 1.5. Otherwise a fresh 5% roll gives size 2.5 and 28
		// particles. Otherwise the random count is used.
		if (Random2.nextFloat() < 0.1) {
			particleScale = 1.5f
		} else if (Random2.nextFloat() < 0.05) {
			particleScale = 2.5f
			n = 28
		} else {
			n = count
		}

		for (i in 0 until n) {
			val roll = Random2.nextFloat()
			var t: Particle? = null
			var horizontalBias = 0f // extra horizontal speed for boxes

			when (emitterType) {
				// Splits the mixed batch as 30% boxes, 60% stripes and 10% stars.
				1 -> if (roll < 0.3) {
					t = createGiftBox()
					horizontalBias = 20f
				} else if (roll < 0.9)
					t = createGiftStripe()
				else
					t = createGiftStar()

				2 -> t = createGiftStar()
			}

			checkNotNull(t)
			t.x = local.x
			t.y = local.y
			// For a box with nextFloat 0.5 and particleScale 1, vx is (20 + 25) / 1000 = 0.045
			// before scaling, and half the time it is negated.
			t.vx = (horizontalBias + Random2.nextFloat() * 50 * particleScale) / 1000
			t.vx *= scale
			if (Random2.nextFloat() < 0.5) t.vx *= -1f
			// Negative vy moves up, since groundY lies below the launch point. With nextFloat 0.5
			// and particleScale 1 it is -0.25 before scaling.
			t.vy = -(150 + Random2.nextFloat() * 200 * particleScale) / 1000
			t.vy *= scale
			// Each particle lands up to 10 * scale below the launch point, so the pieces come to
			// rest at slightly different heights.
			t.groundY = local.y + Random2.nextFloat() * 10 * scale

			t.rotation = (Random2.nextFloat() * Math.PI * 2).toFloat()
			c.addChild(t.displayObject)
			listener?.addParticle(t.displayObject)
			t.activate()
		}
	}

	fun addParticle(p: Particle) {
		particles.add(p)
	}

	fun removeParticle(p: Particle) {
		particles.removeAt(particles.indexOf(p))
	}

	fun updateParticles(t: Long) {
		var i = 0
		var n = particles.size
		while (i < n) {
			val p = particles[i]
			p.update(t)
			// a dead particle has removed itself from the list
			if (!p.alive) {
				// The particle after it has shifted into index i, so stepping i and n back keeps
				// it from being skipped.
				i--
				n--
			}
			i++
		}
	}

	companion object {
		private val PALETTE = 
				intArrayOf(
		0x11C4FF,
		0x84E1FF,
		0xFF7BB9,
		0xFFCCC7,
		0x73DC4A,
		0x9AEF79,
		0xFFA500,
		0xFFCA68,
		0xFEE558,
		0xFFF5C0,
		0xFFFFFF,
		0xDC6262)
	}
}
