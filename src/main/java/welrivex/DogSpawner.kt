/*
 * Spawns a walker from the men controller together with a dog. Both cross the same street from the
 * same side. The walker is placed first, and the dog is offset ahead of or behind it by a
 * perspective-scaled gap. At a visible entrance, both are shifted back so the dog also starts
 * off-screen. Each gets its own CreatureCrossing script and is disposed on exit.
 */
package welrivex

import app.theme.CreatureFactory
import app.theme.GentlemanMan
import app.theme.WomanMan
import dog.DogMan
import core.Direction
import util.FloatRange
import street.creature.CreatureCrossing
import random.Random2
import sampling.RandomUtils

class DogSpawner(welriVex: WelriVex): Spawner(welriVex) {

    companion object {
        private val farRange = FloatRange(5000f, 240000f)
    }

    init {
        range = farRange
    }

    /**
     * The hour must be strictly above 7 and below 24: 7.5 counts as daytime, 7.0 does not.
     */
    override fun isDaytime(): Boolean {
        val clock = this.welriVex.environment.clock
        val t = clock.localRealHour
        if (t > 7 && t < 24) {
            return true;
        }
        return false;
    }

    override fun getSpawnCount(): Int {
        // At most two dogs are spawned: one with 10% odds and a second with 0.01% odds.
        val v = Random2.generator.nextDouble()
        var count = 0
        if (v < 0.1) count++
        if (v < 0.0001) count++
        return count
    }

    override fun spawn(entranceVisible: Boolean) {
        val menController = this.welriVex.menController
        val manFactory = menController.manFactory
        val man = manFactory.create(1)
        man.active = true
        man.reset()
        var bigDog = false;

        val street = menController.street
        val location: StreetLocation
        val direction: Int
        if (entranceVisible) {
            location = menController.pickEntranceLocation(street)
        } else {
            location = menController.pickLocation(street)
        }
        man.placeAt(location)

        val dog = CreatureFactory.create(
            this.welriVex.creatureContext,
            "dog"
        ) as DogMan
        dog.reset()
        dog.armatureHolder.setArmature("Profile")
        val scale = this.welriVex.globalScale
        val s = scale * 0.35f
        dog.baseScale = s
        dog.speed = 20f / dog.baseScale
        // Half of women get a dog at 5/7 scale and half of gentlemen one at 10/7; only the large
        // one sets bigDog.
        if (man is WomanMan) {
            if (Random2.generator.nextDouble() < 0.5) {
                dog.scale = 0.71428573f
            }
        } else if (man is GentlemanMan) {
            if (Random2.generator.nextDouble() < 0.5) {
                dog.scale = 1.4285715f
                bigDog = true
            }
        }
        // The gap shrinks with distance. For example, focal 1000 and posZ 2000 give a factor of
        // 0.5, and a sampled 30 then gives dx = 15.
        val factor = this.welriVex.landscapeView.projector.focal / location.posZ
        val dx = factor * RandomUtils.sample(10f, 50f)
        var dd = dx;
        // Small and normal dogs have a 10% chance of being put behind the walker, but only when
        // the gap exceeds 20 * globalScale.
        if (!bigDog) {
            if (Random2.generator.nextDouble() < 0.1) {
                if (dd > 20 * scale) {
                    dd = -dd;
                }
            }
        }
        // Direction.sign makes a positive dd place the dog ahead of the walker along its heading.
        dog.worldX = man.worldX + Direction.sign(man.direction) * dd;
        dog.worldZ = man.worldZ;
        dog.direction = man.direction;
        dog.sizeFactor = man.sizeFactor;
        // the two cross at one pace: the walker's
        dog.speed = man.speed
        this.welriVex.addActor2(dog);

        // When the dog walks ahead, both are pushed back by the gap plus half the dog's width, so
        // they enter together from off-screen.
        if (entranceVisible) {
            if (dd > 0) {
                val shift = (dd + dog.width / 2) * Direction.sign(man.direction)
                man.worldX -= shift
                dog.worldX -= shift
            }
        }

        // Any direction other than 2 is treated as entry side 1. Man and dog get the same side so
        // they cross together.
        direction = if (man.direction == 2) 2 else 1
        val script = CreatureCrossing(man, street)
        script.setEntrySide(direction)
        man.toDisposeOnExit = true;
        man.runScript(script)

        val dogScript = CreatureCrossing(dog, street)
        dogScript.setEntrySide(direction)
        dog.toDisposeOnExit = true;
        dog.runScript(dogScript)
    }

}
