/*
 * Lays out the lounge area with a GarlandHouse, a bench, shrubs, a grill, a pool, a postbox and
 * fences, all built at pseudo-depth 245. It then registers a gate, a door visitor and the bench
 * with welriVex and starts a ManController, in the same order as FirstLineArea.
 */
package town.area

import app.landscape.effects.SnowGroundPart
import landscape.LandscapePart
import town.area.GarlandHouse as LoungeHouse
import seating.Bench
import welrivex.DoorVisitor
import welrivex.Street
import welrivex.WelriVex
import util.FloatRange

class LoungeArea(private val welriVex: WelriVex): LandscapePart(null) {
    lateinit var house: LoungeHouse
    lateinit var bench: Bench
    lateinit var street: Street
    lateinit var gateLocation: LoungeGate
    lateinit var doorLocation: DoorVisitor
    lateinit var menController: ManController

    override fun onInit() {
        val g = globalScale
        house = LoungeHouse("first_line_house_3", 245f)
        addChild(house)
        house.visible2 = isVisible

        val pseudoZ = 245f
        bench = Bench("loungePlace", pseudoZ, type=2)
        bench.z = 929.0968f*g
        bench.pseudoZ = bench.z
        bench.x = 1106*g
        // Seats run from 844 to 873 scaled units; with globalScale 2 that is 1688 to 1746.
        bench.seatRange = FloatRange(844*g, 873*g)

        addChild(bench)

        // The variable is typed as LandscapePart so it can hold both SnowGroundPart and
        // DebugActions instances.
        var parts: LandscapePart = SnowGroundPart("bush2", pseudoZ)
        addChild(parts)

        parts = DebugActions("postbox", pseudoZ)
        addChild(parts)

        parts = SnowGroundPart("grill", pseudoZ)
        addChild(parts)

        parts = SnowGroundPart("pool", pseudoZ)
        addChild(parts)

        parts = SnowGroundPart("thuya4", pseudoZ)
        addChild(parts)

        parts = SnowGroundPart("thuya5", pseudoZ)
        addChild(parts)

        parts = SnowGroundPart("thuya6", pseudoZ)
        addChild(parts)

        parts = SnowGroundPart("fence6", pseudoZ)
        parts.pseudoZ = 860*g
        addChild(parts)

        parts = SnowGroundPart("fence7", pseudoZ)
        parts.pseudoZ = 974*g
        addChild(parts)

        parts = SnowGroundPart("fence8", pseudoZ)
        parts.pseudoZ = 860*g
        addChild(parts)

        // fence9, like the shrubs, grill and pool, stays at pseudo-depth 245.
        parts = SnowGroundPart("fence9", pseudoZ)
        addChild(parts)
    }

    override fun onStart() {
        // The gate constructor reads house.door and street, so buildScene and street must already
        // be done.
        gateLocation = LoungeGate(this, "area3")
        welriVex.addSpawnPoint(gateLocation)

        doorLocation = DoorVisitor(welriVex, house.door, "area3.house.door")
        welriVex.addStreetLocation(doorLocation)

        welriVex.addBench(bench)

        // The controller is built after the gate, and the gate's createActivity needs it, so
        // spawns must wait until onStart returns.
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
