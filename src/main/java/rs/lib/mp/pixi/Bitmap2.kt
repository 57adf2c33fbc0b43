package rs.lib.mp.pixi

/**
 * A quad drawn by the batch renderer: a texture region, or a solid colour when there is no
 * region. Its corners are (0,0), (w,0), (w,h), (0,h) in local coordinates, the region frame's
 * size unless setSize gave another. Per vertex it carries four colour multipliers (uvs, with
 * alpha) and four colour offsets (colors), both shaped by the composite colour transform.
 */
open class Bitmap2(region: TextureRegion?) : DisplayObject(), SizedObject {
    /**
     * The texture region shown; null draws a solid quad.
     */
    @JvmField
    var region: TextureRegion? = region

    /**
     * Vertex positions x0,y0 .. x3,y3, or null for the region's frame.
     */
    @JvmField
    var vertices: FloatArray? = null

    /**
     * Colour multipliers, r,g,b,a per vertex.
     */
    @JvmField
    var texCoords: FloatArray? = FloatArray(16) { 1f }

    /**
     * Colour offsets, r,g,b,a per vertex.
     */
    @JvmField
    val colors: FloatArray = FloatArray(16)

    /**
     * 0 draws with normal alpha blending; any other value blends additively.
     */
    @JvmField
    var textureId: Int = 0

    @JvmField
    var blendKey: Int = 0

    /**
     * The texture holds colours already multiplied by alpha.
     */
    @JvmField
    var premultiplied: Boolean = false

    /** Texture sampling the batch renderer asks for: 0 nearest, 1 linear (smooth when scaled). */
    @JvmField
    var filtering: Int = 0

    /** The texture sampling, as [filtering]. */
    var renderMode: Int
        get() = filtering
        set(value) {
            filtering = value
        }

    fun setFilteringMode(mode: Int) {
        filtering = mode
    }

    /**
     * The own colour, 0xRRGGBB, that the composite colour transform is applied to.
     */
    private var colorValue: Int = 0xffffff

    override fun getColor(): Int = colorValue

    override fun setColor(rgb: Int) {
        colorValue = rgb
        updateColorTransform()
    }

    /**
     * The region shown; setting one switches between a textured and a solid quad.
     */
    var texture: TextureRegion?
        get() = region
        @JvmName("assignTexture") set(value) {
            if (region === value) return
            val solidChanged = (region == null) != (value == null)
            region = value
            if (solidChanged) updateColorTransform()
        }

    init {
        updateColorTransform()
    }

    fun setTexture(value: TextureRegion?) {
        texture = value
    }

    /** How the quad's position snaps to pixels: 0 not at all, 1 down to a whole pixel, 2 to the nearest one. */
    private var alignment = 0

    fun setAlignment(value: Int) {
        if (alignment == value) return
        alignment = value
        setX(getX())
        setY(getY())
    }

    private fun align(v: Float): Float = when (alignment) {
        1 -> kotlin.math.floor(v)
        2 -> kotlin.math.round(v)
        else -> v
    }

    override fun setX(value: Float) = super.setX(align(value))

    override fun setY(value: Float) = super.setY(align(value))

    fun setFiltering(value: Int) {
        filtering = value
    }

    /**
     * @param premultiplied the region's texture holds colours already multiplied by alpha (as
     * glyphs drawn by an Android canvas do).
     */
    constructor(region: TextureRegion?, premultiplied: Boolean) : this(region) {
        this.premultiplied = premultiplied
    }

    /**
     * The region holds [s] texture pixels per display unit: the quad is scaled by 1/s.
     */
    fun setRenderScale(s: Int) {
        setScale(1f / s)
    }

    fun getRegion(): TextureRegion? = region

    fun setRegion(value: TextureRegion?) {
        texture = value
    }

    fun getVertexTransform(): FloatArray? = vertices

    fun getUvs(): FloatArray = checkNotNull(texCoords)

    fun getColors(): FloatArray = colors

    fun getBlendKey(): Int = blendKey

    fun getPremultiplied(): Boolean = premultiplied

    override var width: Float
        get() {
            val v = vertices ?: return region?.frame?.width ?: 0f
            return maxOf(v[0], v[2], v[4], v[6]) - minOf(v[0], v[2], v[4], v[6])
        }
        set(value) {
            setSize(value, height)
        }

    override var height: Float
        get() {
            val v = vertices ?: return region?.frame?.height ?: 0f
            return maxOf(v[1], v[3], v[5], v[7]) - minOf(v[1], v[3], v[5], v[7])
        }
        set(value) {
            setSize(width, value)
        }

    /**
     * Gives the quad the size w x h, its corners at (0,0) and (w,h).
     */
    override fun setSize(w: Float, h: Float) {
        val v = vertices ?: FloatArray(8).also { vertices = it }
        v[0] = 0f; v[1] = 0f
        v[2] = w; v[3] = 0f
        v[4] = w; v[5] = h
        v[6] = 0f; v[7] = h
        if (clipped) clipRect = ownBox()
    }

    private var clipped = false

    /**
     * Clipped: drawing is cut to the bitmap's own box, so nothing shows outside its quad.
     */
    fun setClipped(value: Boolean) {
        if (clipped == value) return
        clipped = value
        clipRect = if (value) ownBox() else null
    }

    private fun ownBox(): Rect2 {
        val v = vertices ?: return Rect2(0f, 0f, width, height)
        return Rect2(minOf(v[0], v[2], v[4], v[6]), minOf(v[1], v[3], v[5], v[7]), width, height)
    }

    /**
     * Moves corner i (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left) to (x, y); the
     * other corners keep their place, the region's frame when none was set yet.
     */
    fun setVertex(i: Int, x: Float, y: Float) {
        if (vertices == null) setSize(width, height)
        val v = checkNotNull(vertices)
        v[i * 2] = x
        v[i * 2 + 1] = y
    }

    private var vertexTransforms: Array<FloatArray?>? = null

    /**
     * Gives corner i (0 top-left .. 3 bottom-left) a colour transform of its own (multipliers
     * r,g,b,a then offsets), copied, used for that corner instead of the composite one; a gradient
     * across the quad follows from different corners.
     */
    fun setVertex(i: Int, ct: FloatArray) {
        val all = vertexTransforms ?: arrayOfNulls<FloatArray>(4).also { vertexTransforms = it }
        all[i] = ct.copyOf()
        updateColorTransform()
    }

    override fun wantHitTest(): Boolean = true

    override fun getLocalHitArea(): Rect2 {
        val r = hitRect
        if (r != null) return r
        val v = vertices ?: return Rect2(0f, 0f, width, height)
        val x = minOf(v[0], v[2], v[4], v[6])
        val y = minOf(v[1], v[3], v[5], v[7])
        return Rect2(x, y, width, height)
    }

    /**
     * Writes the composite colour transform, applied to the own colour, into the vertex colours.
     */
    override fun updateColorTransform() {
        super.updateColorTransform()
        val composite = compositeColorTransform
        val r = (colorValue shr 16 and 0xff) / 255f
        val g = (colorValue shr 8 and 0xff) / 255f
        val b = (colorValue and 0xff) / 255f
        val uvs = texCoords ?: FloatArray(16).also { texCoords = it }
        val solid = region == null
        for (v in 0 until 4) {
            val i = v * 4
            val ct = vertexTransforms?.get(v) ?: composite
            if (solid) {
                // a solid quad takes its colour from the offsets alone
                uvs[i] = 0f; uvs[i + 1] = 0f; uvs[i + 2] = 0f; uvs[i + 3] = 0f
                if (ct == null) {
                    colors[i] = r; colors[i + 1] = g; colors[i + 2] = b; colors[i + 3] = 1f
                } else {
                    colors[i] = r * ct[0] + ct[4]
                    colors[i + 1] = g * ct[1] + ct[5]
                    colors[i + 2] = b * ct[2] + ct[6]
                    colors[i + 3] = ct[3] + ct[7]
                }
            } else if (ct == null) {
                uvs[i] = r; uvs[i + 1] = g; uvs[i + 2] = b; uvs[i + 3] = 1f
                colors[i] = 0f; colors[i + 1] = 0f; colors[i + 2] = 0f; colors[i + 3] = 0f
            } else {
                uvs[i] = r * ct[0]; uvs[i + 1] = g * ct[1]; uvs[i + 2] = b * ct[2]; uvs[i + 3] = ct[3]
                colors[i] = ct[4]; colors[i + 1] = ct[5]; colors[i + 2] = ct[6]; colors[i + 3] = ct[7]
            }
        }
    }
}

/** The quad's size, for callers that ask for it by getter (width and height are properties). */
fun Bitmap2.getWidth(): Float = width

fun Bitmap2.getHeight(): Float = height

/** Sets the quad's size by setter, for callers that set it so. */
fun Bitmap2.setWidth(value: Float) {
    width = value
}

fun Bitmap2.setHeight(value: Float) {
    height = value
}
