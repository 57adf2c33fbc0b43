package dog

import app.creature.CreatureBody
import app.gfx.Vec2
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Segment
import app.theme.Engineer
import street.creature.StreetCreatureContext

/** A dog of the street (its "dog" armatures), walked by a man (see DogSpawner). */
class DogMan(creatureContext: StreetCreatureContext) : Engineer(creatureContext) {

    init {
        val skin = creatureContext.armatureFactoryCollection.getOrCreateFactory("dog")
        skin.useFbData = true
        val body = object : CreatureBody(this@DogMan, skin) {}
        setBody(body)
        randomizeScale = false
    }

    private var leash: Segment? = null

    /** Draws a leash from his collar to [point] (world x and height, e.g. his walker's hand). */
    fun attachLeash(point: Point2) {
        val line = leash ?: Segment().also {
            it.setColor(0x3a2a1a)
            addChild(it)
            leash = it
        }
        val s = if (scale == 0f) 1f else scale
        line.start = Vec2(directionSign * width * 0.4f / s, -height * 0.6f / s)
        line.end = Vec2((point.x - worldX) / s, -(point.y - worldY) / s)
    }
}
