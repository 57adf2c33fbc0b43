package ic

import app.thunder.ColorTransformHelper
import rs.lib.mp.pixi.TextureAtlas
import skyview.Sky

/**
 * The sky drawn from a texture atlas of its own (sun, moon phases, planes, clouds).
 */
open class ClassicSky(context: ColorTransformHelper, val atlas: TextureAtlas) : Sky(context) {
    fun getTextureAtlas(): TextureAtlas = atlas
}
