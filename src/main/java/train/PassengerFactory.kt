package train

import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.SpriteTree
import sampling.RandomUtils

/**
 * Makes the passengers seated in the buses: each a new figure of one of [symbols] (picked at
 * random) of [spriteTree], drawn facing left, as an actor that faces its direction.
 */
class PassengerFactory(private val spriteTree: SpriteTree, private val symbols: Array<String>) {
    fun create(): ActorObject {
        val p = ActorObject(spriteTree.requireDisplayObject(RandomUtils.randomElement(symbols)))
        p.isFlipX = true
        return p
    }
}
