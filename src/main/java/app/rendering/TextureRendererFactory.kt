/*
 * Each method wraps the given texture in a new layer object and returns it under the layer type
 * callers use, so they never name the implementation class; nothing is kept between calls.
 */
package app.rendering

import clouds.TextureLayer
import clouds.TextureLayer as CloudTextureLayer
import layers.GlowLayer
import layers.GlowLayerImpl
import layers.MaskLayer
import layers.MaskLayerImpl
import rs.lib.mp.pixi.MpTexture
import sky.star.TexturedActor as StarLayer
import sky.star.StarSheetRenderer

object TextureRendererFactory {
	fun createTextureLayer(texture: MpTexture): TextureLayer = CloudTextureLayer(texture)

	fun createMaskLayer(texture: MpTexture): MaskLayer = MaskLayerImpl(texture)

	fun createGlowLayer(texture: MpTexture): GlowLayer = GlowLayerImpl(texture)

	fun createShadowLayer(texture: MpTexture): StarLayer = StarSheetRenderer(texture)
}
