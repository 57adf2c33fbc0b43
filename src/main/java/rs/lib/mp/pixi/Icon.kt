package rs.lib.mp.pixi

/**
 * A bitmap showing an icon texture of an atlas (as a button's icon).
 */
open class Icon(texture: TextureRegion?) : Bitmap2(texture)
