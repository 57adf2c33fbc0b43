package t6

import rs.lib.mp.pixi.TextureAtlas

/**
 * Finds textures for a stage, in the stage's texture atlas.
 */
interface TextureHelper {
    var atlas: TextureAtlas?

    fun dispose()
}
