/*
 * Manages ghost actors placed on a fixed array of vectorPoints. Each point is held by at most one
 * actor, recorded in the parallel pointsTaken array. Up to four ordinary ghosts live at once. A
 * single "death" actor exists only while calendar.isNotableDate(1) holds, and that same date
 * switches range to a fixed value. vectorPoints must be assigned before onInit, which sizes
 * pointsTaken and then settles range and death state. Day or date changes redo both updates.
 */
package welrivex

import app.actors.AnimalActor
import landscape.VectorPoint
import util.FloatRange
import core.Logger
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import app.thunder.TimeDelta
import random.Random2
import sampling.RandomUtils

class GhostsController(welriVex: WelriVex): Spawner(welriVex) {

    lateinit var vectorPoints: Array<VectorPoint>
    private var ghostCount = 0
    private var deathGhost: AnimalActor? = null
    /**
     * A null slot means the point at that index is free.
     */
    private lateinit var pointsTaken: Array<AnimalActor?>

    companion object {
        private val notableRange = FloatRange(1000f, 1000f)
        private val defaultRange = FloatRange(60000f, 240000f)
    }

    /**
     * Ghost spawning treats every hour as night.
     */
    override fun isDaytime(): Boolean {
        welriVex.environment
        return false
    }

    /**
     * Fired by an ordinary ghost's ghostSpawner. It detaches itself, disposes the ghost, frees its
     * point and lowers ghostCount, so spawn can create a replacement.
     */
    private val despawnListener = object: EventListener<Actor2dEvent?> {
        override fun onEvent(e: Actor2dEvent?) {
            val event = e as Actor2dEvent
            val ghost = event.actor as AnimalActor
            val anim = ghost.ghostSpawner
            anim.removeEventListener(this)
            ghost.dispose()
            freePointFor(ghost)
            ghostCount--
        }
    }

    override fun onDispose() {
        if (deathGhost != null) {
            removeDeath()
        }
    }

    /**
     * After freeing and removing the death actor, updateDeathState spawns a new one if the notable
     * date still holds.
     */
    private val deathFinishListener = object: EventListener<Actor2dEvent?> {
        override fun onEvent(e: Actor2dEvent?) {
            freePointFor(deathGhost)
            removeDeath()
            updateDeathState()
        }
    }

    override fun onUpdate(delta: TimeDelta) {
        if (delta.dayChanged || delta.dateChanged) {
            updateRange()
            updateDeathState()
        }
    }

    override fun getSpawnCount(): Int {
        // Each call asks for one spawn; the four-ghost cap is enforced in spawn.
        return 1
    }

    override fun spawn(entranceVisible: Boolean) {
        if (ghostCount < 4) {
            spawnGhost()
        }
    }

    /**
     * pointsTaken must exist before updateDeathState, because spawnDeath reserves a point.
     */
    override fun onInit() {
        pointsTaken = arrayOfNulls<AnimalActor>(vectorPoints.size)
        updateRange()
        updateDeathState()
    }

    private fun spawnDeath() {
        if (deathGhost != null) {
            throw IllegalStateException("death is not null")
        }

        val ghostSymbol = welriVex.actorsSpriteTree.getDisplayObject("DeathSymbol")
        val ghost = AnimalActor(welriVex.landscapeView, ghostSymbol, "death")
        ghost.isZOrderUpdateEnabled = true
        ghost.volumeZ = 805 * welriVex.globalScale
        welriVex.getContainer().addChild(ghost)

        ghost.ghostSpawner.addEventListener(deathFinishListener)

        val view = welriVex.landscapeView
        val projector = view.projector
        val globalScale = welriVex.globalScale
        // checkNotNull throws IllegalStateException when every point is taken.
        val point = checkNotNull(reservePoint(ghost))
        ghost.worldX = point.x * globalScale
        // A NaN y on a point means the ghost is placed at height 0.
        ghost.worldY = if (point.y.isNaN()) 0f else point.y * globalScale
        ghost.worldZ = projector.project(point.z * globalScale)
        val rand = Random2.generator
        ghost.direction = if (rand.nextDouble() < 0.5) 1 else 2
        // lifeDuration falls between 10000 and 25000; a draw of 0.4 gives (10 + 6) * 1000 = 16000.
        ghost.lifeDuration = ((10 + 15 * rand.nextDouble()) * 1000L).toFloat()
        // The death actor is drawn at double scale at night.
        ghost.scale = if (welriVex.environment.dayNight.isNight) 2f else 1f;
        ghost.start()
        deathGhost = ghost
    }

    private fun spawnGhost() {
        Logger.debug("spawnGhost()")

        ghostCount++

        val view = welriVex.landscapeView
        val globalScale = welriVex.globalScale
        val rand = Random2.generator
        // Each ghost picks one of the two symbols with even odds.
        val gn = if (rand.nextDouble() < 0.5) "Ghost2Symbol" else "Ghost1Symbol"
        val ghostSymbol = welriVex.actorsSpriteTree.getDisplayObject(gn)
        val ghost = AnimalActor(view, ghostSymbol, "ghost")
        ghost.autodispose = true
        ghost.bodyAlpha = 0.1f
        ghost.isFaceLit = false
        ghost.isBodyLit = false
        ghost.isZOrderUpdateEnabled = true
        ghost.volumeZ = 805 * globalScale
        ghost.lifeDuration = 15000f
        val point = checkNotNull(reservePoint(ghost))
        ghost.worldX = point.x * globalScale
        ghost.worldY = if (point.y.isNaN()) 0f else point.y * globalScale
        ghost.worldZ = checkNotNull(ghost.projector).project(point.z * globalScale)
        welriVex.getContainer().addChild(ghost)

        ghost.ghostSpawner.addEventListener(despawnListener)
        ghost.start()
    }

    /**
     * An already taken slot is logged but still overwritten by the new ghost.
     */
    private fun takePoint(index: Int, ghost: AnimalActor) {
        if (pointsTaken[index] != null) {
            Logger.warn("GhostsController.takePoint(), point already taken, index=" + index + ", ghost=" + ghost)
        }
        pointsTaken[index] = ghost
    }

    /**
     * Returns null without marking anything when no point is free.
     */
    private fun reservePoint(ghost: AnimalActor): VectorPoint? {
        val index = findFreePointIndex()
        if (index == -1) return null
        val point = vectorPoints[index]
        takePoint(index, ghost)
        return point
    }

    private fun updateDeathState() {
        val shouldBeOn = welriVex.environment.calendar.isNotableDate(1)

        // The method returns when the state already matches: a notable date with a death actor
        // present, or no notable date and none present.
        if (shouldBeOn == (deathGhost != null)) return

        if (shouldBeOn) {
            spawnDeath()
        }
        else {
            removeDeath()
        }
    }

    private fun updateRange() {
        range = defaultRange
        // On the notable date, range becomes a fixed 1000 instead of spanning 60000 to 240000.
        if (welriVex.environment.calendar.isNotableDate(1)) {
            range = notableRange
        }
    }

    private fun removeDeath() {
        val death = deathGhost ?: return

        freePointFor(death)
        if (death.parent != null)  welriVex.getContainer().removeChild(death)
        death.ghostSpawner.removeEventListener(deathFinishListener)
        death.dispose()
        deathGhost = null
    }

    /**
     * The scan starts at a random index and wraps once around all pc points. For example, with pc
     * = 5 and a start of 3, it checks 3, 4, 0, 1 and 2, then -1 results if all are taken.
     */
    private fun findFreePointIndex(): Int {
        val pc = vectorPoints.size
        var i = RandomUtils.randomIndex(vectorPoints)
        var q = 0
        while (q < pc) {
            if (pointsTaken[i] == null) {
                return i;
            }
            i++
            if (i == pc) i = 0
            q++
        }
        if (pointsTaken[i] != null) {
            i = -1
        }
        return i
    }

    /**
     * Only the first matching slot is cleared. A null argument matches a free slot, which stays
     * null, so nothing changes.
     */
    private fun freePointFor(ghost: AnimalActor?) {
        for (i in pointsTaken.indices) {
            if (ghost == pointsTaken[i]) {
                pointsTaken[i] = null
                return
            }
        }
    }
}
