/*
 * Runs the flock of animated planes over one sky part. Model and stage changes only set needsSpawn
 * and call invalidate, and the spawning itself waits for doLayout, after the box has been given a
 * size. Planes are removed when the sky model reports itself covered or the stage is attached
 * again, and recolored when sky time data touching all, astro or light arrives. While playing,
 * each spawnTimer tick reaches visibilityListener, which may add one plane. SkyPlane registers
 * itself through addPlane in its constructor and unregisters through removePlane in its dispose,
 * so the planes list always mirrors the live planes.
 */
package app.sky.planes

import app.thunder.TimeDelta
import random.Random2
import crash.CrashReporter as ErrorReporter
import core.Logger
import util.FloatRange as Range
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import sampling.RandomUtils
import timer.CountdownTimer
import ic.ClassicSky
import skyview.Sky
import skyview.SkyPart
import teltebex.RenderOptions as SkyModelDelta

class PlaneBox(sky: Sky) : SkyPart(sky) {
    private var planesVisible = false
    private val planes: ArrayList<SkyPlane> = ArrayList()
    private val region: PlaneRegion
    override fun doModelChange(event: DeltaEvent) {
        val options = event.delta as SkyModelDelta
        val value: Boolean = isActive
        // Only a change of coverage state disposes or respawns planes, so repeated deltas with the
        // same state leave the existing planes alone.
        if (planesVisible != value) {
            planesVisible = value
            if (!planesVisible) {
                disposePlanes()
            } else {
                needsSpawn = true
                invalidate()
            }
        }
        // Recoloring happens only while uncovered and only for deltas that carry sky time data
        // with the all, astro or light flag set.
        if (!value) return
        val delta: TimeDelta? = options.sky
        if (delta == null) return
        if (delta.all || delta.astro || delta.light) {
            updatePlanes()
        }
    }

    private var needsSpawn = false
    override fun doDispose() {
        disposePlanes()
        spawnTimer.stop()
        super.doDispose()
    }

    private val spawnTimer: CountdownTimer = CountdownTimer(1000L * 60)
    private val visibilityListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            onVisibility(e as Event?)
        }

        fun onVisibility(e: Event?) {
            if (stage == null) {
                ErrorReporter.report(IllegalStateException("getStage() is null"))
                return
            }
            // densityFactor is 1 with zero or one plane and 0.25 with two or more, so a draw of
            // 0.5 adds a plane when one exists but not when two do.
            if (Random2.nextFloat() >= densityFactor) {
                return
            }
            // A NaN width means layout has not sized the box yet, and PlaneRegion computes paths
            // from that width.
            if (width.isNaN()) {
                return
            }
            createPlane()
        }
    }

    init {
        region = PlaneRegion(this)
        region.setAngle(Range(2f, 5f))
    }

    fun getClassicSky(): ClassicSky {
        return sky as ClassicSky
    }

    val planeCount: Int
        get() = planes.size
    private val densityFactor: Float
        private get() = if (planes.size > 1) 0.25f else 1f

    fun addPlane(plane: SkyPlane) {
        planes.add(plane)
    }

    fun removePlane(plane: SkyPlane) {
        val i: Int = planes.indexOf(plane)
        if (i == -1) {
            Logger.warn("planeRemoved(), plane not found")
            return
        }
        planes.removeAt(i)
    }

    fun spawnPlane() {
        createPlane()
    }

    private fun disposePlanes() {
        // Each pass disposes the first plane, and SkyPlane.dispose removes it through removePlane,
        // so the list shrinks until empty. The loop depends on that removal.
        while (planes.size != 0) {
            val plane: SkyPlane = planes[0]
            plane.dispose()
        }
    }

    private fun spawnPlanes() {
        val random2 = Random2
        val random = random2.nextFloat()
        // About 20% of calls spawn nothing; of the rest, 30% spawn two planes, so draws 0.5 then
        // 0.1 give two.
        if (random < 0.2f) {
            return
        }
        var planesNumber = 1
        val random3 = random2.nextFloat()
        if (random3 < 0.3f) {
            planesNumber = 2
        }
        for (i in 0 until planesNumber) {
            val plane: SkyPlane = createPlane()
            // A random progress places the first planes mid-flight instead of all at their path
            // starts.
            plane.setProgress(Random2.nextFloat())
        }
    }

    private fun createPlane(): SkyPlane {
        // The SkyPlane constructor calls addPlane itself, so this method never adds to planes
        // directly.
        val plane = SkyPlane(this)
        plane.setPath(region.computePath())
        val trace: Bitmap2 = plane.trace
        // Trace length is 100 to 500, for example a draw of 0.25 gives 200. Final scale is 0.56 to
        // 1.12 and speed is 10 to 25.
        val lengthFactor: Float = Random2.nextFloat() * 400 + 100
        trace.setSize(lengthFactor, trace.height)
        plane.setScale(RandomUtils.between(0.4f, 0.8f) * 1.4f)
        plane.setSpeed(Random2.nextFloat() * 15 + 10)
        plane.setMoving(true)
        addChild(plane.container)
        return plane
    }

    private val isActive: Boolean
        private get() {
            return !getSkyModel().isCovered()
        }

    private fun updatePlanes() {
        val n = planes.size
        for (i in 0 until n) {
            planes[i].updateColors()
        }
    }

    override fun doPlay(value: Boolean) {
        val n = planes.size
        for (i in 0 until n) {
            planes[i].setMoving(value)
        }
        // The listener is attached only while playing and detached on pause, so paused boxes never
        // spawn from ticks.
        if (value) {
            spawnTimer.start()
            spawnTimer.onTick.add(visibilityListener)
        } else {
            spawnTimer.stop()
            spawnTimer.onTick.remove(visibilityListener)
        }
    }

    override fun doStageChange(have: Boolean) {
        if (!have) {
            return
        }
        // On attaching to a stage, all planes are cleared and a fresh spawn is scheduled for the
        // next layout if the sky is uncovered.
        planesVisible = isActive
        needsSpawn = planesVisible
        disposePlanes()
        invalidate()
    }

    override fun doLayout() {
        if (needsSpawn) {
            needsSpawn = false
            if (planesVisible) {
                spawnPlanes()
            }
        }
    }
}
