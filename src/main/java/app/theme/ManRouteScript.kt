/*
 * Walks the man through a list of street locations in order, picking for each step a sub-script
 * that fits the current and next location: a visitor-actor walk, a street crossing, an avenue
 * walk, or a plain walk along z or x. onStart detaches every location, then either enters the
 * first one or, with autoAdvance, walks to it, and calls startNextPathSegment. Each sub-script's
 * finish listener removes the reached location from the head of the route, attaches it, enters it
 * and starts the next segment. At the last location its activity runs or the script finishes, and
 * onFinish makes the man exit when that location's anchor is 1 or 2.
 */
package app.theme

import core.DebugFlags
import core.Logger
import random.Random2
import app.creature.WalkBehavior
import script.YachtMover
import script.YachtMover.ScriptEvent
import rs.lib.mp.event.EventListener
import street.creature.CreatureCrossing
import welrivex.Avenue
import welrivex.Street
import welrivex.StreetLocation
import welrivex.VisitorActor

class ManRouteScript(man: Engineer, /**
 * route of world locations that man will follow in that order
 */
 val route: ArrayList<StreetLocation>) : ManScriptBase(man) {

    /**
     * when set, the first route location is walked to instead of being entered right away
     */
    var autoAdvance: Boolean = false
    /**
     * man exits when on finish
     */
    private var exitOnFinish: Boolean = true
    private val streetListener: EventListener<Any?>
    private val routeListener: EventListener<Any?>
    private val segmentEndListener: EventListener<Any?>
    private val gateListener: EventListener<Any?>
    private val doorListener: EventListener<Any?>

    init {
        // An empty route is only logged here, not rejected.
        if (route.size == 0) {
            Logger.log("ManRouteScript(), route is empty")
        }
        // Handles the end of a CreatureCrossing. Each listener first removes itself from the
        // finished script's event, so it reacts once per script, and it ignores scripts that were
        // disposed.
        this.gateListener = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                handleScriptEvent(e as ScriptEvent?)
            }


            fun handleScriptEvent(e: ScriptEvent?) {
                if (e == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val script = e.script
                script.finishEvent.remove(this)
                if (script.disposed) {
                    return
                }
                if (man.isDisposed) {
                    return
                }

                val nextLocation = route.get(0)
                // If the crossing left the man at a z other than the next location's, a walk-only
                // ManWalkScript moves him there first, and streetListener then completes the step.
                if (man.worldZ != nextLocation.posZ && !nextLocation.posZ.isNaN()) {
                    val walkScript = ManWalkScript(man)
                    walkScript.walkOnly = true
                    var targetZ = nextLocation.posZ
                    if (nextLocation.posZ.isNaN()) {
                        val curLocation = man.location
                        if (curLocation == null) {
                            throw IllegalStateException("Required value was null.")
                        }
                        targetZ = curLocation.posZ
                    }
                    walkScript.setTargetZ(targetZ)
                    walkScript.finishEvent.add(streetListener)
                    startScript(walkScript)
                    return
                }

                // When this was the last location, control goes to its activity through
                // runSegmentScript instead of entering it and continuing.
                val location = route.removeAt(0)
                location.onAttach()
                if (route.size == 0) {
                    runSegmentScript(location)
                    return
                }
                man.enterLocation(location)
                startNextPathSegment()
            }
        }
        // Handles the end of the avenue walk started in startNextPathSegment, using the gate steps
        // without the z correction.
        this.doorListener = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                handleScriptEvent(e as ScriptEvent?)
            }


            fun handleScriptEvent(e: ScriptEvent?) {
                if (e == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val script = e.script
                script.finishEvent.remove(this)
                if (script.disposed) {
                    return
                }
                if (man.isDisposed) {
                    return
                }

                val location = route.removeAt(0)
                location.onAttach()
                if (route.size == 0) {
                    runSegmentScript(location)
                    return
                }
                man.enterLocation(location)
                startNextPathSegment()
            }
        }
        // Handles the end of a z walk by ManWalkScript; unlike the gate and door listeners it does
        // not check whether the man was disposed.
        this.streetListener = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                handleScriptEvent(e as ScriptEvent)
            }


            fun handleScriptEvent(e: ScriptEvent) {
                val script = e.script
                script.finishEvent.remove(this)
                if (script.disposed) {
                    return
                }

                val location = route.removeAt(0)
                location.onAttach()
                if (route.size == 0) {
                    runSegmentScript(location)
                    return
                }
                man.enterLocation(location)
                startNextPathSegment()
            }
        }
        // Handles the end of the x walk by WalkBehavior, with the same remove, attach and continue
        // steps as streetListener.
        this.routeListener = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                handleScriptEvent(e as ScriptEvent)
            }


            fun handleScriptEvent(e: ScriptEvent) {
                val script = e.script
                script.finishEvent.remove(this)
                if (script.disposed) {
                    return
                }

                val location = route.removeAt(0)
                location.onAttach()
                if (route.size == 0) {
                    runSegmentScript(location)
                    return
                }
                man.enterLocation(location)
                startNextPathSegment()
            }
        }
        // Handles the end of a walk that began at a VisitorActor location and passes it on to
        // onSegmentDone.
        this.segmentEndListener = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                handleScriptEvent(e as ScriptEvent?)
            }


            fun handleScriptEvent(e: ScriptEvent?) {
                if (e == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val script = e.script
                script.finishEvent.remove(this)
                if (script.disposed) {
                    return
                }
                onSegmentDone()
            }
        }
    }

    /**
     * Unlike the other listeners, the last location here is only entered, not given its activity,
     * and then the route script finishes.
     */
    private fun onSegmentDone() {
        val location = route.removeAt(0)
        location.onAttach()
        man.enterLocation(location)
        if (route.size == 0) {
            Logger.log("ManRouteScript.onDoorwayScriptFinish(), path.length == 0, finish")
            this.finish()
            return
        }
        this.startNextPathSegment()
    }

    /**
     * Enters the final location and runs its activity through man.runScript; when it has no
     * activity, this route script finishes at once.
     */
    private fun runSegmentScript(location: StreetLocation) {
        man.enterLocation(location)
        val script = location.createActivity(man)
        if (script != null) {
            man.runScript(script)
            return
        }
        this.finish()
    }

    /**
     * Tests in order: current location is a VisitorActor, next location is a VisitorActor, current
     * road is a Street, current road is an Avenue, then a z mismatch, then an x mismatch. The
     * first case that matches starts its script and returns; if none matches, nothing is started.
     */
    private fun startNextPathSegment() {
        if (route.size == 0) {
            Logger.log("startNextPathSegment(), path is empty")
            return
        }
        // A detached world throws when DebugFlags is enabled; otherwise it is only logged and the
        // segment still goes ahead.
        if (!man.welriVex.attached) {
            val msg = "WelriVex is not attached, man=" + man + ", man.parent=" + man.parent
            if (DebugFlags.enabled) {
                throw IllegalStateException(msg)
            }
            Logger.log(msg)
        }
        val nextLocation = route.get(0)
        val curLocation = man.location
        if (curLocation is VisitorActor) {
            // The current visitor actor may supply its own walk to the next z; without one, a
            // walk-only ManWalkScript to that z is used.
            var manRouteScript: YachtMover? = curLocation.createWalkScript(man, nextLocation.posZ)
            if (manRouteScript == null) {
                val walkScript = ManWalkScript(man)
                manRouteScript = walkScript
                walkScript.setTargetZ(nextLocation.posZ)
                walkScript.walkOnly = true
            }
            manRouteScript.finishEvent.add(this.segmentEndListener)
            this.startScript(manRouteScript)
            return
        }
        if (nextLocation is VisitorActor) {
            // A finished next visitor actor replaces all the remaining route: every pending
            // location is attached, and a single location created on that street, with side 2
            // unless the man's direction is 1, is walked to instead.
            if (nextLocation.isFinished) {
                for (location in route) {
                    location.onAttach()
                }
                route.clear()
                val road = nextLocation.road as Street
                val nextFacade = man.welriVex.streetDirector().createLocation(road, if (man.direction != 1) 2 else 1)
                route.add(nextFacade)
                this.startNextPathSegment()
                return
            }
            // Otherwise the actor's activity runs through man.runScript, and no listener of this
            // route script is added to it.
            val scriptFacadeNext = nextLocation.createActivity(man)
            if (scriptFacadeNext == null) {
                throw IllegalStateException("Required value was null.")
            }
            man.runScript(scriptFacadeNext)
            return
        }
        if (curLocation != null) {
            val street = curLocation.road
            if (street is Street) {
                // The crossing targets the next location's x; on an avenue a NaN x is computed
                // from the man's z and the location's direction. If x is still NaN, the crossing
                // is skipped and the later checks apply.
                var eventX = nextLocation.posX
                val road = nextLocation.road
                if (road is Avenue) {
                    if (eventX.isNaN()) {
                        eventX = road.positionAt(man.worldZ, nextLocation.direction)
                    }
                }

                if (!eventX.isNaN()) {
                    val crossing = CreatureCrossing(man, street)
                    // Exit is notified only for anchors 1 and 2, the same values that set
                    // exitOnFinish.
                    crossing.shouldNotifyExit = nextLocation.anchor == 1 || nextLocation.anchor == 2
                    crossing.setEntrySide(nextLocation.anchor)
                    crossing.setExitX(eventX)
                    crossing.stopAtEntry = true
                    crossing.finishEvent.add(this.gateListener)
                    this.startScript(crossing)
                    return
                }
            }
        }
        if (curLocation != null) {
            val road = curLocation.road
            if (road is Avenue) {
                var eventZ = nextLocation.posZ
                val astreet = nextLocation.road
                if (astreet is Street) {
                    // A NaN z on the next street is replaced by a random z on that street.
                    if (eventZ.isNaN()) {
                        eventZ = astreet.randomZ()
                    }
                }

                // Direction becomes 3 when the target z is greater than the man's, else 4; for
                // example worldZ 10 and target 25 give 3, and the target x is then taken from the
                // avenue at that z and direction.
                man.direction = if (eventZ > man.worldZ) 3 else 4
                val walk = DebugActions(man, road)
                walk.setTargetZ(eventZ)
                val eventX = road.positionAt(eventZ, man.direction)
                walk.setTargetX(eventX)
                walk.autoStart = true
                walk.finishEvent.add(this.doorListener)
                this.startScript(walk)
                return
            }
        }
        // If both z and x differ, the segment is dropped after logging; a z difference is walked
        // with ManWalkScript, an x-only difference with WalkBehavior.
        if (man.worldZ != nextLocation.posZ && !nextLocation.posZ.isNaN()) {
            if (man.worldX != nextLocation.posX && !nextLocation.posX.isNaN()) {
                Logger.log("both z and x do not match")
                return
            }
            val script = ManWalkScript(man)
            script.walkOnly = true
            if (curLocation == null) {
                throw IllegalStateException("Required value was null.")
            }
            var eventZ = nextLocation.posZ
            if (nextLocation.posZ.isNaN()) {
                eventZ = curLocation.posZ
            }
            script.setTargetZ(eventZ)
            script.finishEvent.add(this.streetListener)
            this.startScript(script)
            return
        }
        if (man.worldX != nextLocation.posX && !nextLocation.posX.isNaN()) {
            if (man.worldZ != nextLocation.posZ && !nextLocation.posZ.isNaN()) {
                Logger.log("both z and x do not match")
                return
            }
            val walk = WalkBehavior(man)
            walk.hasTarget = true
            if (curLocation == null) {
                throw IllegalStateException("Required value was null.")
            }
            var eventX = nextLocation.posX
            if (nextLocation.posX.isNaN()) {
                eventX = curLocation.posX
            }
            walk.setTargetX(eventX)
            walk.finishEvent.add(this.routeListener)
            this.startScript(walk)
            return
        }
    }

    override fun onStart() {
        val calendar = man.landscapeView.landscape.calendar
        // On notable date 2, a 50% roll attaches a HeartEffect to the man for this route.
        if (calendar.isNotableDate(2) && Random2.nextFloat() < 0.5) {
            val heartEffect = HeartEffect(man)
            man.addEffect(heartEffect)
            heartEffect.begin()
        }
        // Every location is detached up front and attached again only when it is taken off the
        // route, so pending locations stay detached until reached.
        for (location in route) {
            location.onDetach()
        }
        val stopLocation = route.get(route.size - 1)
        // The man exits at the end only if the final location's anchor is 1 or 2.
        this.exitOnFinish = stopLocation.anchor == 2 || stopLocation.anchor == 1
        // With autoAdvance the first location stays in the route and is walked to like any other.
        if (this.autoAdvance) {
            this.startNextPathSegment()
            return
        }
        val street = route.removeAt(0)
        street.onAttach()
        // Entering is skipped when the man is already at the first location.
        if (man.location !== street) {
            man.enterLocation(street)
        }
        if (route.size == 0) {
            val activity = street.createActivity(man)
            if (activity != null) {
                man.runScript(activity)
                return
            }
            this.finish()
            return
        }
        this.startNextPathSegment()
    }

    /**
     * Stops the armature of a man that is not disposed on every finish, but skips the exit when
     * this script was disposed instead of completed.
     */
    override fun onFinish() {
        if (!man.isDisposed) {
            man.armatureHolder.stop()
        }
        if (disposed) {
            return
        }
        if (exitOnFinish) {
            man.exited()
        }
    }

}
