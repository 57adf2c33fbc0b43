/*
 * Chooses what a man at an area does: sit on the bench, walk from a seat to the door, go through
 * the door, or walk back to the gate. Scripts are built from StreetLocation points and linked by
 * start and end listeners. A single busy flag is raised when door scripts start and cleared when
 * they end, and it is mirrored into gateLocation.finished. attachListeners must run before the
 * bench or the door visitor can call back into this controller.
 */
package town.area

import app.theme.DoorScript
import app.theme.Engineer
import app.theme.ManRouteScript
import random.Random2
import rs.lib.mp.event.EventListener
import script.YachtMover
import script.SeriesScript as YachtSequence
import seating.Bench
import seating.BenchSeat
import seating.BenchSeatScript
import welrivex.DoorVisitor
import welrivex.Street
import welrivex.StreetLocation
import welrivex.VisitorActor
import core.Logger

class ManController(
    private var street: Street,
    val bench: Bench,
    val doorLocation: DoorVisitor,
    private var gateLocation: VisitorActor,
    private val baseX: Float) {

    private val seatListener = object: Bench.SeatListener {
        // When a man takes a seat, a draw below 0.5 while not busy sends him toward the door;
        // otherwise he walks off along the street.
        override fun onSeatSelected(seat: BenchSeat, man: Engineer) {
            val r = Random2.shared
            val script = if (r.nextFloat() < 0.5f && !busy) {
                seatWalkScript(seat)
            }
            else {
                seatIdleScript(seat)
            }
            man.runScript(script)
        }
    }

    private val locationListener = object: DoorVisitor.SpawnHandler {
        override fun onSpawn(location: DoorVisitor, man: Engineer) {
            if (this@ManController.busy) {
                Logger.log("Door is busy")
            }
            // The door is reserved for this man before either branch is chosen.
            doorLocation.door.reserve(man)
            val r = Random2.shared
            // The seat branch needs a free man, a free seat, at least one seat and a draw below
            // 0.5. In that branch findSeat must return a seat, because !! throws on null.
            val script = if (man.isFree && bench.hasFreeSeat() && bench.hasSeats() && r.nextFloat() < 0.5f) {
                val seat = bench.findSeat(man)!!
                seatDoorScript(seat)
            } else {
                doorScript(man)
            }

            // These listeners wrap the whole chosen script, so busy is raised and cleared
            // whichever branch was taken.
            script.startEvent.add(BusyOnStartListener())
            script.endEvent.add(BusyOnEndListener())

            man.runScript(script)
        }
    }


    private var busy = false

    fun createScript(man: Engineer): YachtMover {
        // While busy the bench branch is taken whenever the bench has a free seat.
        return if (bench.hasFreeSeat() && bench.hasSeats() && (man.isFree && Random2.shared.nextFloat() < 0.5f || busy)) {
            val seat = bench.findSeat(man)!!
            benchIdleScript(seat)
        } else {
            walkInScript(man)
        }
    }

    fun attachListeners() {
        bench.listener = seatListener
        doorLocation.spawnHandler = locationListener
    }

    private fun setBusy(value: Boolean) {
        // An unchanged value returns early, so gateLocation is updated only on a real change.
        if (busy == value) return
        busy = value
        applyBusy()
    }

    private fun applyBusy() {
        gateLocation.finished = busy
    }

    private fun seatWalkScript(seat: BenchSeat): ManRouteScript {
        if (busy) {
            Logger.log("Door is busy")
        }
        val man = seat.man!!

        val points = ArrayList<StreetLocation>()

        // The route stands at the seat, steps 2 units in front of the bench and then heads to a
        // point near the door.
        val location1 = StreetLocation()
        location1.posX = seat.seatX()
        location1.posZ = bench.z
        points.add(location1)

        val location2 = StreetLocation()
        location2.posX = seat.seatX()
        location2.posZ = bench.z - 2
        points.add(location2)

        val door = doorLocation.door
        val location3 = StreetLocation()
        // The target is spread around the door's entry x by screenIndex*2*(0.5 - draw). With
        // screenIndex 8, a draw of 0.25 gives +4 and a draw of 0.75 gives -4.
        location3.posX = (door.enterScreenPoint.x + door.screenIndex * 2 * (0.5 - Random2.shared.nextFloat())).toFloat()
        points.add(location3)
        val result = ManRouteScript(man, points)
        // If the route ends unfinished, ScriptEndListener sends the man through the door.
        result.endListener = ScriptEndListener(man, this)

        // Busy is held for the whole walk to the door, so the gate reads finished meanwhile.
        result.startEvent.add(object: EventListener<Any?> {
            override fun onEvent(event: Any?) {
                setBusy(true)
            }
        })

        result.endEvent.add(object: EventListener<Any?> {
            override fun onEvent(event: Any?) {
                setBusy(false)
            }
        })
        return result
    }

    private fun seatIdleScript(seat: BenchSeat): ManRouteScript {
        val man = seat.man!!
        val door = doorLocation.door

        val points = ArrayList<StreetLocation>()

        val location1 = StreetLocation()
        location1.posX = seat.seatX()
        location1.posZ = bench.z
        points.add(location1)

        val location2 = StreetLocation()
        location2.posX = seat.seatX()
        location2.posZ = bench.z - 2
        points.add(location2)

        val location3 = StreetLocation()
        // The same door spread as seatWalkScript is used, computed in floats here.
        location3.posX = door.enterScreenPoint.x + door.screenIndex*2*(0.5f - Random2.shared.nextFloat())
        points.add(location3)

        val location4 = StreetLocation()
        location4.road = street
        // The last point leaves onto the street at a random depth.
        location4.posZ = street.randomZ()
        points.add(location4)

        val result = ManRouteScript(man, points)
        result.endListener = object: YachtMover.EndListener {
            override fun onScriptEnd(s: YachtMover) {
                // An unfinished end sends the man back to the gate.
                if (s.finished) return
                walkToGate(man)
            }
        }
        return result
    }

    private fun seatDoorScript(seat: BenchSeat): YachtSequence {
        if (busy) {
            Logger.log("Door is busy")
        }
        val man = seat.man!!
        // The sequence first comes out of the door to the bench depth, then walks to the seat's x
        // and sits. Busy listeners sit on the door part here and also, through the spawn handler,
        // on the whole sequence.
        val result = YachtSequence()

        val script1 = DoorScript(man, doorLocation)
        script1.setPendingDirection(4)
        script1.targetZ = bench.z
        script1.startEvent.add(BusyOnStartListener())
        script1.endEvent.add(BusyOnEndListener())
        result.add(script1)

        val points = ArrayList<StreetLocation>()

        val location1 = StreetLocation()
        location1.posX = seat.seatX()
        points.add(location1)
        points.add(BenchSeatScript(null, seat))

        val script2 = ManRouteScript(man, points)
        script2.autoAdvance = true
        result.add(script2)

        return result
    }

    private fun doorScript(man: Engineer): YachtMover {
        if (busy) {
            Logger.log("Door is busy")
        }
        val script1 = DoorScript(man, doorLocation)
        script1.setPendingDirection(4)
        script1.targetZ = baseX
        script1.startEvent.add(BusyOnStartListener())
        script1.endEvent.add(object: EventListener<Any?> {
            override fun onEvent(e: Any?) {
                val event = e as YachtMover.ScriptEvent
                // The spawn handler adds a BusyOnEndListener after this one, so busy is still
                // cleared when this listener returns early.
                if (event.script.finished) return
                setBusy(false)
                walkToGate(man)
            }
        })
        return script1
    }

    private fun walkToGate(man: Engineer) {
        val navigation = man.navigation()
        val graph = navigation.streetGraph()
        // The graph finds a location for the man relative to the gate, and the router fills points
        // with a path from the gate to it. If that location is the gate itself, the code only logs
        // and still runs the route.
        val location2 = graph.findLocation(man, gateLocation)
        if (location2 === gateLocation) Logger.log("start == finish")
        val points = ArrayList<StreetLocation>()
        val router = graph.router()
        router.fillPath(gateLocation, location2, points)
        man.runScript(ManRouteScript(man, points))
    }

    // Walks over to the bench seat and sits down
    private fun benchIdleScript(seat: BenchSeat): ManRouteScript {
        val man = seat.man!!

        val points = ArrayList<StreetLocation>()
        val location1 = StreetLocation()
        // This depth lies between baseX+20 and baseX+40; with baseX 860, a draw of 0.5 gives 890.
        location1.posZ = baseX + 20 + Random2.shared.nextFloat()*20
        points.add(location1)

        val location2 = StreetLocation()
        location2.posX = seat.seatX()
        points.add(location2)

        val location3 = StreetLocation()
        // The man stops one unit in front of the bench depth before BenchSeatScript seats him.
        location3.posZ = bench.z - 1
        points.add(location3)

        points.add(BenchSeatScript(null, seat))
        val result = ManRouteScript(man, points)
        result.autoAdvance = true
        return result
    }

    private fun walkInScript(man: Engineer): DoorScript {
        if (busy) {
            Logger.log("Door is busy")
        }
        // Busy is held for as long as this door script runs.
        val script1 = DoorScript(man, doorLocation)
        script1.setPendingDirection(3)
        script1.startEvent.add(BusyOnStartListener())
        script1.endEvent.add(BusyOnEndListener())
        return script1
    }

    private inner class BusyOnStartListener: EventListener<Any?> {
        override fun onEvent(e: Any?) {
            setBusy(true)
        }
    }

    private inner class BusyOnEndListener: EventListener<Any?> {
        override fun onEvent(e: Any?) {
            setBusy(false)
        }
    }

    /**
     * After an unfinished route, this sends the man through the door. Unlike walkInScript, the
     * DoorScript it starts carries no busy listeners.
     */
    private class ScriptEndListener(
        private val man: Engineer,
        private val controller: ManController
    ): YachtMover.EndListener {
        override fun onScriptEnd(s: YachtMover) {
            if (s.finished) return
            val script = DoorScript(man, controller.doorLocation)
            script.setPendingDirection(3)
            man.runScript(script)
        }
    }
}
