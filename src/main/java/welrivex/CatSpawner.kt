/*
 * Spawns cats that walk along one of the town's streets. Spawner works from the range set in init
 * and the count from getSpawnCount. Each spawn call builds one cat, scales it from
 * welriVex.globalScale and picks a street from welriVex.manStreetIndices. It then places the cat
 * at a street edge or inside the street and runs a CatWalk script. That script's listener removes
 * and disposes the cat.
 */
package welrivex

import cat.CatMan
import cat.CatWalk
import app.theme.CreatureFactory
import core.Direction
import util.FloatRange
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point2
import random.Random2
import script.YachtMover

class CatSpawner(welriVex: WelriVex): Spawner(welriVex) {
    private val tmpSize = Point2()

    companion object {
        private val nearRange = FloatRange(5000f, 5000f)
        private val farRange = FloatRange(5000f, 240000f)
    }

    init {
        range = farRange
    }

    override fun getSpawnCount(): Int {
        val v = Random2.generator.nextDouble()
        var count = 0
        // The checks are nested, so they add up: v = 0.2 gives one cat, v = 0.03 gives two, and v
        // below 0.0001 gives three.
        if (v < 0.3) count++
        if (v < 0.05) count++
        if (v < 0.0001) count++
        if (farRange === nearRange) count = 6
        return count
    }

    override fun spawn(entranceVisible: Boolean) {
        val welriVex = this.welriVex
        val cat = CreatureFactory.create(welriVex.creatureContext, "cat") as CatMan
        val scale = welriVex.globalScale * 0.5f
        cat.baseScale = scale
        // Speed is inversely tied to baseScale: a globalScale of 1 gives baseScale 0.5 and a speed
        // of 40.
        cat.speed = 20f / cat.baseScale
        val n = 0.04f * scale
        cat.startRotation = n
        cat.sizeFactor = n
        cat.bobSpeed = 0.00020000001f * scale
        cat.reset()
        val streets = welriVex.manStreetIndices
        // nextDouble is below 1, so truncation yields 0 up to size - 1; manStreetIndices must not
        // be empty, or indexing throws.
        val i = (Random2.generator.nextDouble() * streets.size).toInt()
        val streetIndex = streets[i];
        val street = welriVex.streets[streetIndex]
        cat.direction = 2
        cat.armatureHolder.setArmature("Profile")
        // worldZ is drawn uniformly between the street's minZ and maxZ.
        cat.worldZ = (street.minZ + (street.maxZ - street.minZ) * Random2.generator.nextDouble()).toFloat()
        // Bounds are measured only after the Profile armature is set, so width and height reflect
        // that armature times cat.scale.
        DisplayUtil.measureBounds(cat.armatureHolder.display, this.tmpSize)
        cat.width = tmpSize.x * cat.scale
        cat.height = tmpSize.y * cat.scale
        val walk = CatWalk(cat)
        // The walk limits reach one cat width past each end of the street, so a cat placed at a
        // limit starts entirely off the street.
        walk.minX = street.minX - cat.width;
        walk.maxX = street.maxX + cat.width;
        // With the entrance visible, the cat starts at minX facing direction 2, or half the time
        // at maxX with the direction flipped.
        if (entranceVisible) {
            cat.worldX = walk.minX
            if (Random2.generator.nextDouble() < 0.5) {
                cat.worldX = walk.maxX
                cat.direction = Direction.flip(cat.direction)
            }
        } else {
            // Otherwise it appears anywhere inside the street, and half the time faces direction 1
            // instead of 2.
            cat.worldX = (street.minX + (street.maxX - street.minX) * Random2.generator.nextDouble()).toFloat()
            if (Random2.generator.nextDouble() < 0.5) {
                cat.direction = 1
            }
        }
        walk.listener = object: YachtMover.Listener {
            override fun onFinish(mover: YachtMover) {
                if (mover.isFinished) return
                // The cat is removed only while welriVex still parents it, but it is disposed
                // either way.
                if (welriVex.checkActorParent(cat)) welriVex.removeActor(cat)
                cat.dispose()
            }
        }
        welriVex.addActor2(cat)
        cat.runScript(walk)
    }

}
