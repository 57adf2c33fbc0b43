/*
 * Spawns street passengers in an endless cycle on one skeleton creature. A random delay runs as a
 * child, its completion spawns a passenger, and the passenger's completion schedules the next
 * delay. Both steps return early once the script is finished or not running, which ends the cycle.
 */
package creature.actors

import kotlin.random.Random
import core.Clock
import rs.lib.mp.gl.actor.ActorScript
import v6.Delay
import script.YachtMover
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonCreature

/**
 * Delay bounds in ms. nextLong excludes the upper one, so waits run from 25000 to 34999.
 */
private const val minDelay = 25000L
private const val maxDelay = 35000L

class PassengerSpawner(private val skelCreature: SkeletonCreature): ActorScript(skelCreature) {
    /**
     * Seeded with Clock.now() on first use, then shared by the delay and side draws.
     */
    @get:JvmName("randomValue") private val random by lazy { Random(Clock.now()) }
    private fun getRandom() = random

    private val spawnCallback = object: YachtMover.Listener {
        override fun onComplete(s: YachtMover) {
            spawnPassengerNow()
        }
    }

    private val scheduleCallback = object: YachtMover.Listener {
        override fun onComplete(s: YachtMover) {
            scheduleSpawn()
        }
    }

    private fun scheduleSpawn() {
        if (isFinished || !isRunning) return
        runChild(Delay(getRandom().nextLong(minDelay, maxDelay)), spawnCallback)
    }

    private fun spawnPassengerNow() {
        if (isFinished || !isRunning) return
        (actor as SkeletonCreature).runWhenLoaded {
            // side is drawn from 0..1.
            val side = getRandom().nextInt(2)
            val passenger = StreetPassenger(skelCreature, side)
            runChild(passenger, scheduleCallback)
        }
    }

    override fun onStart() {
        scheduleSpawn()
        super.onStart()
    }
}
