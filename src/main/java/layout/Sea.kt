package layout

import app.gfx.Projector
import landscape.LandscapePart
import ocean.OceanLife
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

/**
 * The open sea of a landscape, where yachts sail (see [YachtSpawner]): it holds a layer of boats
 * for each of its [yachtRoads], the nearest on top, at its origin (the horizon), and the
 * [projector] of its perspective.
 */
class Sea(path: String? = null) : LandscapePart(path) {
    /** A yacht's road across the sea: its ends (vector units) and its depth range. */
    class YachtRoad(val leftX: Float, val rightX: Float, val minZ: Float, val maxZ: Float)

    val projector = Projector()

    val yachtLayers = ArrayList<DisplayContainer>()

    init {
        projector.setFocalLength(FOCAL_LENGTH)
        addChild(YachtSpawner())
    }

    override fun onAttachShallow() {
        val container = getContainer()
        for (i in yachtRoads.indices) yachtLayers.add(DisplayContainer())
        // The farthest road's layer goes in first, so nearer boats cover farther ones.
        for (i in yachtLayers.indices.reversed()) container.addChild(yachtLayers[i])
    }

    override fun onDetachShallow() {
        for (layer in yachtLayers) layer.parent?.removeChild(layer)
        yachtLayers.clear()
    }

    /** On the ocean its yachts' picture ("Yaht") is among the ocean's sprites. */
    override fun findSprite(name: String): DisplayObject? {
        val ocean = requireParent().children.firstOrNull { it is OceanLife } as OceanLife?
        return ocean?.spriteTree?.findSprite(name) ?: super.findSprite(name)
    }

    companion object {
        /** The depth at which a boat is drawn at its own size. */
        const val FOCAL_LENGTH = 500f

        /** The height of the water below the eye (vector units): boats float there. */
        const val yachtWorldY = -50f

        @JvmField
        val yachtRoads = listOf(
            YachtRoad(-200f, 1300f, 400f, 600f),
            YachtRoad(-150f, 1250f, 600f, 900f),
            YachtRoad(-100f, 1200f, 900f, 1400f)
        )
    }
}
