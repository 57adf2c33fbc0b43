package town.area

import app.theme.DoorScript
import app.theme.Engineer
import app.theme.streetDirector
import welrivex.Street
import welrivex.StreetLocation
import welrivex.VisitorActor

// The men, scripts and street as the town's areas read them.

/** The man is free for a seat: not seated, not in a door. */
internal val Engineer.isFree: Boolean
    get() = !isSeated && !isInDoor

/** The direction the man takes at the door (3: in, 4: out). */
internal fun DoorScript.setPendingDirection(value: Int) {
    pendingDirection = value
}

internal fun Engineer.navigation(): ManNavigation = ManNavigation()

/** How a man finds his way out of the street. */
internal class ManNavigation {
    fun streetGraph(): StreetGraph = StreetGraph()
}

internal class StreetGraph {
    /** Where [man] leaves the street from [from]: a random end of its street; [from] off a street. */
    fun findLocation(man: Engineer, from: StreetLocation): StreetLocation {
        val street = from.road as? Street ?: return from
        return man.welriVex.streetDirector().pickEntranceLocation(street)
    }

    fun router(): Router = Router()

    class Router {
        /**
         * The route from [start] to [finish] into [points]; from a visited place (a gate, a door)
         * he first steps onto the street at [finish]'s depth.
         */
        fun fillPath(start: StreetLocation, finish: StreetLocation, points: ArrayList<StreetLocation>) {
            points.add(start)
            if (finish === start) return
            if (start is VisitorActor) {
                val step = StreetLocation()
                step.road = finish.road
                step.posX = start.posX
                step.posZ = finish.posZ
                points.add(step)
            }
            points.add(finish)
        }
    }
}
