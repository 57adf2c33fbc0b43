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

    /** Tints the texture (0xRRGGBB). */
    override fun setColor(value: Int) {
        super.setColor(value)
        bitmap.setColor(value)
    }

    /**
     * Gives one corner of the quad (0 top left, 1 top right, 2 bottom right, 3 bottom left) its
     * own colour transform [ct] (ColorTransforms layout), e.g. to shade a cloud from top to
     * bottom; the next colour transform update of the sprite replaces it.
     */
    fun setVertexTransform(vertex: Int, ct: FloatArray) {
        val v = 4 * vertex
        val uvs = bitmap.getUvs()
        for (i in 0 until 4) {
            uvs[v + i] = ct[i]
            bitmap.colors[v + i] = ct[i + 4]
        }
    }
}
