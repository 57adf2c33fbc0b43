package rs.lib.mp.pixi

/**
 * A container that shows one texture region through a Bitmap2 child; its size is the size of
 * that quad, the region's frame until setSize or width/height change it.
 */
open class Sprite(region: TextureRegion?) : DisplayContainer(), SizedObject {
    private val bitmap = Bitmap2(region)

    init {
        addChild(bitmap)
    }

    var region: TextureRegion?
        get() = bitmap.region
        set(value) {
            bitmap.region = value
            bitmap.updateColorTransform()
        }

    override var width: Float
        get() = bitmap.width
        set(value) {
            bitmap.width = value
        }

    override var height: Float
        get() = bitmap.height
        set(value) {
            bitmap.height = value
        }

    override fun setSize(w: Float, h: Float) {
        bitmap.setSize(w, h)
    }
}
