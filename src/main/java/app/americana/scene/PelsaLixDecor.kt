/*
 * Adds two lantern flames, for eggs 11 and 12 of the pelsaLix model, when attached;
 * AmericanaLandscape.doInit adds this part only when that model is enabled. Each flame is inserted
 * into a named container at the index of a named child, so it is drawn beneath that child.
 * Detaching does nothing, so the flames stay.
 */
package app.americana.scene

import landscape.LandscapePart
import app.pelsalix.LanternFlame
import rs.lib.mp.pixi.DisplayObjectContainer

class PelsaLixDecor : LandscapePart() {
    override fun onAttachShallow() {
        val model = landscapeContext.pelsaLixModel
        val s = globalScale
        val welriVex = getContainer().getChildByName("welriVex") as DisplayObjectContainer
        val shadow = welriVex.getChildByNameOrNull("shadow")
        // Inserting at the shadow's index pushes the shadow above the flame in draw order. The
        // casts throw if the named child is not a DisplayObjectContainer.
        val index = welriVex.children.indexOf(shadow)
        val egg = model.getEgg(11)
        val light = LanternFlame(egg, landscapeView)
        light.attachTo(welriVex, 570.35f, 1078.7f)
        light.setScale(s * .65f)
        // Turned by minus a quarter turn; the second flame keeps its default rotation.
        light.setRotation(-Math.PI.toFloat() / 2)
        light.setDistanceMeters(245f)
        welriVex.addChildAt(light, index)
        val secondLine = getContainer().getChildByName("secondLine") as DisplayObjectContainer
        val second_line_house_2 = secondLine.getChildByNameOrNull("second_line_house_2")
        val index2 = secondLine.children.indexOf(second_line_house_2)
        val egg2 = model.getEgg(12)
        val light2 = LanternFlame(egg2, landscapeView)
        light2.name = "egg2"
        // Positioned against welriVex coordinates but inserted into secondLine, right beneath
        // the second house.
        light2.attachTo(welriVex, 385.15f, 926.4f)
        light2.setScale(s * .65f)
        light2.setDistanceMeters(245f)
        secondLine.addChildAt(light2, index2)
    }

    override fun onDetachShallow() {
    }

}
