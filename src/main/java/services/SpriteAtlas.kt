package services

import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureRegion

/**
 * Sprites made from a stage's UI texture atlas.
 */
class SpriteAtlas(private val stage: PixiStage) {
    /** A sprite showing the texture [name] (and named so); throws when the atlas has no such texture. */
    fun createSprite(name: String): Sprite =
        Sprite(stage.requireTextureAtlas.requireSubTexture(name)).apply { this.name = name }

    /** A bitmap of the texture [name]; throws when the atlas has no such texture. */
    fun createBitmap(name: String): Bitmap2 = stage.requireTextureAtlas.requireSprite(name)

    /** The texture [name] of the atlas; null when it has none. */
    fun findSubTexture(name: String): TextureRegion? = stage.requireTextureAtlas.findSubTexture(name)
}
