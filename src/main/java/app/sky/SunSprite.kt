/*
 * Builds the sun from two centered bitmaps: a disc using the moon_back texture and a crown added
 * after it, so the crown draws on top. SunBox reaches both through getDisc and getCrown to set
 * crown scale, color transforms and alpha.
 */
package app.sky

import rs.lib.mp.pixi.Bitmap2 as Bitmap
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureAtlas

class SunSprite(atlas: TextureAtlas): DisplayContainer() {
    private val disc: Bitmap
    private val crown: Bitmap

    init {
        name = "Sun"

        disc = Bitmap(atlas.findSubTexture("moon_back"))
        disc.pivotX = disc.width / 2f
        disc.pivotY = disc.height / 2f
        disc.scaleX = 1f
        disc.scaleY = 1f
        addChild(disc)

        crown = Bitmap(atlas.findSubTexture("crown"))
        crown.pivotX = crown.width / 2f
        crown.pivotY = crown.height / 2f
        crown.scaleX = 1f
        crown.scaleX = 1f
        addChild(crown)

    }

    fun getDisc(): Bitmap {
        return disc
    }

    fun getCrown(): Bitmap {
        return crown
    }

}
