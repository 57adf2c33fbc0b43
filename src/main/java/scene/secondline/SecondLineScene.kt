/*
 * Assembles the second line of the landscape. It sets the part's applied pseudo-Z to 310 and
 * yMeters to 400. It then adds as children twelve numbered houses, the church, a TownHallHouse,
 * and a GarlandTownhallHouse set to mode 2.
 */
package scene.secondline

import landscape.LandscapePart
import app.scene.WinterScene as TownHallHouse
import garland.GarlandTownhallHouse

class SecondLineScene : LandscapePart("secondLine") {
    init {
        this.setAppliedPseudoZ(310f)
        // Each numbered house and the church get 310, matching the part's own pseudo-Z; the town
        // hall and garland take no pseudo-Z argument.
        val houseZ = 310f
        yMeters = 400f
        (this).addChild2(SecondLineHouse0("second_line_house_0", houseZ))
        (this).addChild2(SecondLineHouse1("second_line_house_1", houseZ))
        (this).addChild2(SecondLineHouse2("second_line_house_2", houseZ))
        (this).addChild2(SecondLineHouse3("second_line_house_3", houseZ))
        (this).addChild2(SecondLineHouse4("second_line_house_4", houseZ))
        (this).addChild2(SecondLineHouse5("second_line_house_5", houseZ))
        (this).addChild2(SecondLineHouse6("second_line_house_6", houseZ))
        (this).addChild2(SecondLineHouse7("second_line_house_7", houseZ))
        (this).addChild2(SecondLineHouse8("second_line_house_8", houseZ))
        (this).addChild2(SecondLineHouse9("second_line_house_9", houseZ))
        (this).addChild2(SecondLineHouse10("second_line_house_10", houseZ))
        (this).addChild2(SecondLineHouse11("second_line_house_11", houseZ))
        (this).addChild2(SecondLineChurch("church", houseZ))
        (this).addChild2(TownHallHouse("town_hall"))
        val townhall = GarlandTownhallHouse("GarlandTownhall")
        townhall.setMode(2)
        (this).addChild2(townhall)
    }

    companion object {
    }
}
