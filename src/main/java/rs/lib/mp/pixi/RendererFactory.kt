/*
 * Builds the texture helper a stage uses for a given renderer.
 */
package rs.lib.mp.pixi

import h7.TextureHelperImpl
import t6.TextureHelper

object RendererFactory {
    fun createRenderer(renderer: MpPixiRenderer): TextureHelper = TextureHelperImpl(renderer)
}
