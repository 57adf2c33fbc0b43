/*
 * Sets up the house as a door landscape. On init it registers windows w1 to w3 and wall w4 with
 * the door controller. On attach it removes any child named "door" from the container and adds a
 * door actor pinned at x 105, y 0.
 */
package app.landscape3

import door.DoorActor
import doors.DoorsLandscape

class HouseView(
    scale: Float
): DoorsLandscape("house", scale) {
    override fun onInit() {
        doorController.addWindow("w1")
        doorController.addWindow("w2")
        doorController.addWindow("w3")
        doorController.addWall("w4")
    }

    override fun onAttached() {
        super.onAttached()
        val doorParent = getContainer()
        val child = doorParent.getChildByNameOrNull("door")
        if (child != null) {
            getContainer().removeChild(child)
        }
        val doorActor = DoorActor(landscape)
        doorActor.fixedX = 105f
        doorActor.fixedY = 0f
        addChild(doorActor)
    }
}
