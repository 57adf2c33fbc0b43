/*
 * Spawn point for the first area, placed at the house door's x and at the street's maxZ. It hands
 * each man to the area's ManController and returns no walk script.
 */
package town.area

import app.theme.Engineer
import script.YachtMover
import welrivex.VisitorActor

class FirstLineGate(private val area: FirstLineArea, id: String): VisitorActor() {
    init {
        locationId = id
        val door = area.house.door
        val street = area.street
        this.road = street
        this.posX = door.enterScreenPoint.x
        this.posZ = street.maxZ
    }

    override fun createActivity(man: Engineer): YachtMover {
        return area.menController.createScript(man)
    }

    override fun createWalkScript(man: Engineer, goalX: Float): YachtMover? {
        return null
    }
}
