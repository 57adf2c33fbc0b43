/*
 * Lays out the first street area by creating a DoorHouse, a bench and fence and shadow parts, all
 * built with pseudo-depth 245 and some then moved to other depths. It then wires a gate, a door
 * visitor, the bench and a ManController into welriVex.
 */
package town.area

import app.landscape.effects.ColorTintedPart
import app.landscape.effects.SnowGroundPart
import landscape.LandscapePart
import town.area.DoorHouse as FirstLineHouse
import seating.Bench
import welrivex.DoorVisitor
import welrivex.Street
import welrivex.WelriVex
import util.FloatRange

/**
 * Builds the house, bench and ground parts in onInit and registers them with welriVex in
 * onStart. street is never assigned here and must be set before onStart.
 */
class FirstLineArea(private val welriVex: WelriVex): LandscapePart(null) {
    lateinit var house: FirstLineHouse
    lateinit var bench: Bench
    lateinit var street: Street
    lateinit var gateLocation: FirstLineGate
    lateinit var doorLocation: DoorVisitor
    lateinit var menController: ManController

    override fun onInit() {
        val g = globalScale
        val pseudoZ = 245f
        house = FirstLineHouse("first_line_house_2", pseudoZ)
        addChild(house)
        // Visibility is copied once, when the area is initialised.
        house.visible2 = isVisible

        bench = Bench("bench1", pseudoZ, type=2)
        bench.z = 930.0968f * g
        // pseudoZ follows z, so the bench sorts at the same depth it stands at.
        bench.pseudoZ = bench.z
        bench.x = 1101*g
        bench.seatRange = FloatRange(170*g, 190*g)

        addChild(bench)

        var fence = SnowGroundPart("fence2", pseudoZ)
        fence.pseudoZ = 860*g
        addChild(fence)

        fence = SnowGroundPart("fence3", pseudoZ)
        fence.pseudoZ = 860*g
        addChild(fence)

        fence = SnowGroundPart("fence4", pseudoZ)
        fence.pseudoZ = 974*g
        addChild(fence)

        // fence5 keeps the constructor's 245 pseudo-depth.
        fence = SnowGroundPart("fence5", pseudoZ)
        addChild(fence)

        val shadow = ColorTintedPart("shadow", pseudoZ)
        shadow.pseudoZ = 852*g
        addChild(shadow)
    }

    override fun onStart() {
        // FirstLineGate reads house.door and street in its constructor, so the house's buildScene
        // must have run and street must be set before this line.
        gateLocation = FirstLineGate(this, "area2")
        welriVex.addSpawnPoint(gateLocation)

        doorLocation = DoorVisitor(welriVex, house.door, "area2.house.door")
        welriVex.addStreetLocation(doorLocation)

        welriVex.addBench(bench)

        // The controller is created after the gate, but the gate's createActivity reads
        // menController, so spawning through the gate works only once onStart has finished.
        menController = ManController(
            street = street,
            bench = bench,
            doorLocation = doorLocation,
            gateLocation = gateLocation,
            baseX = 860*globalScale
        )
        menController.attachListeners()
    }
}
