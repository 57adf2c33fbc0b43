package obvomex

import app.actor.DeferredBodyActor
import app.landscape.spine.SpineBodyController
import random.Random2
import rs.lib.mp.gl.actor.ActorScript
import kotlin.math.abs
import kotlin.math.sign

/**
 * The village's dog on its own: it stands about for 3 to 8 s, then trots to a spot within 150
 * units of where it started, and so on; a tap ([onTap]) makes it bark and dash off to a new spot.
 * A pet of another kind (CatScript) wanders the same way at its own [walkSpeed] (world units a
 * second) with its own [sounds].
 */
open class DogScript(
    private val animal: DeferredBodyActor,
    private val walkSpeed: Float = 60f,
    private val sounds: Array<String> = DOG_SOUNDS
) : ActorScript(animal) {
    private var homeX = 0f
    private var targetX = Float.NaN
    private var speed = 0f
    private var idleTime = 0L

    override fun onStart() {
        homeX = animal.worldX
        animal.isFlipX = true
        stand()
        // its skeleton loads as it starts; standing, it takes its pose once it is there
        animal.runWhenLoaded { if (isRunning && targetX.isNaN()) stand() }
    }

    /** Barks and dashes off. */
    fun onTap() {
        if (!isRunning) return
        val name = sounds[(Random2.nextFloat() * sounds.size).toInt().coerceAtMost(sounds.size - 1)]
        val pan = (animal.screenX / animal.landscapeView.viewWidth() * 2 - 1).coerceIn(-1f, 1f)
        animal.context.soundManager()?.play("yolib/$name", 0.5f, pan)
        walkTo(walkSpeed * 2.5f, "run/default", "walk/default")
    }

    /** The dog's scripted walk (an ObvoMexDog of the mode set) while it runs; it wanders on its own otherwise. */
    var wrappedScript: app.obvomex.ObvoMexDog? = null
        private set

    /** Starts the dog's scripted walk of variant [mode] (3: it comes in to play), ending the one that runs. */
    fun setMode(mode: Int) {
        wrappedScript?.let { if (it.isRunning) it.cancel() }
        val walk = app.obvomex.ObvoMexDog(animal, mode)
        wrappedScript = walk
        walk.onFinishSignal.addOnceFunction {
            if (wrappedScript === walk) {
                wrappedScript = null
                if (isRunning) stand()
            }
        }
        runChild(walk)
    }

    override fun onUpdate(dt: Long) {
        if (wrappedScript != null) return
        if (targetX.isNaN()) {
            idleTime -= dt
            if (idleTime <= 0) walkTo(walkSpeed, "walk/default")
            return
        }
        val dx = targetX - animal.worldX
        val step = speed * dt / 1000f
        if (abs(dx) <= step) {
            animal.worldX = targetX
            stand()
            return
        }
        animal.worldX += step * sign(dx)
    }

    private fun walkTo(speed: Float, vararg anims: String) {
        this.speed = speed
        targetX = homeX + RANGE * (2 * Random2.nextFloat() - 1)
        animal.direction = if (targetX > animal.worldX) 2 else 1
        play(*anims)
    }

    private fun stand() {
        targetX = Float.NaN
        idleTime = (3000 + 5000 * Random2.nextFloat()).toLong()
        play("idle/default", "idle", "walk/default")
    }

    /** Plays the first of [names] the skeleton has (the first one while it loads). */
    private fun play(vararg names: String) {
        val body = animal.getBodyCon() as? SpineBodyController ?: return
        val so = body.spineObject
        if (!so.isLoaded) {
            body.setAnimation(names[0])
            return
        }
        val name = names.firstOrNull { so.getState().hasAnimation(it) } ?: return
        body.setAnimation(name)
    }

    companion object {
        private const val RANGE = 150f
        private val DOG_SOUNDS = Array(10) { "dog-" + (it + 1).toString().padStart(2, '0') }
    }
}
