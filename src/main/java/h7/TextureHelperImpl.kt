package h7

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureAtlas
import t6.TextureHelper

/**
 * The TextureHelper of one renderer; dispose drops its atlas (the stage disposes the atlas
 * itself).
 */
class TextureHelperImpl(val renderer: MpPixiRenderer) : TextureHelper {
    override var atlas: TextureAtlas? = null

    override fun dispose() {
        atlas = null
    }
}
