package app.gfx

/**
 * Projects a landscape's world (meters) onto its picture: [pixelsPerMeter] at the picture plane,
 * and the [scale] of the projection (picture pixels per world unit at depth 0). A perspective
 * projector also has a viewport (its size and the depth of its picture plane), a [focalLength]
 * and flips: a thing at depth z is drawn at [getScaleAt] (focalLength / z) of its size.
 */
open class Projector(var pixelsPerMeter: Float = Float.NaN, var scale: Float = 1f) {
    /** The farthest depth the projection covers (its far plane); deeper things fade fully into the haze. */
    var maxZ = DEFAULT_MAX_Z

    var isDisposed = false
        private set

    var viewportWidth = 0
        private set
    var viewportHeight = 0
        private set
    /** Depth of the picture plane, world units. */
    var viewportZ = 0f
        private set
    var focalLength = 1f
        private set
    var flipX = false
        private set
    var flipY = false
        private set

    fun setViewport(width: Int, height: Int, z: Float) {
        viewportWidth = width
        viewportHeight = height
        viewportZ = z
    }

    fun setFocalLength(value: Float) {
        focalLength = value
    }

    fun setFlipX(value: Boolean) {
        flipX = value
    }

    fun setFlipY(value: Boolean) {
        flipY = value
    }

    /** The depth at which things are drawn at their own size (the focal length). */
    val zoom: Float
        get() = focalLength

    /** The depth drawn at its own size (scale 1): the focal length, or the near plane once a centre is set. */
    val pivotZ: Float
        get() = pictureZ

    /** How large a thing at depth [z] is drawn, relative to its own size; 1 for z at or before the eye. */
    fun getScaleAt(z: Float): Float = if (z <= 0f) 1f else pictureZ / z

    /** The far plane (see [maxZ]). */
    val farZ: Float
        get() = maxZ

    /**
     * Screen point of the projection's centre (the eye's axis); 0, 0 by default (the picture's origin).
     * A centre set (the vanishing point: [centerX] from the picture's middle, as world x 0 is, [centerY] its
     * row) makes the near plane the depth drawn at its own size and the eye [nearPlane] vector units over the
     * ground, world y growing downward (the walkers' gravity).
     */
    var centerX = 0f
        private set
    var centerY = 0f
        private set
    private var hasCenter = false

    /** How far the ground lies below the eye (world units); 0 by default. */
    var nearPlane = 0f
        private set

    /** The picture projected on (set by its landscape view): its width and the pixels of a vector unit. */
    private var pictureWidth = 0f
    private var vectorScale = 1f

    fun setPicture(width: Float, vectorScale: Float) {
        pictureWidth = width
        this.vectorScale = vectorScale
        // a projector given no scale of its own takes its picture's: the art's metre at its vector scale
        if (pixelsPerMeter.isNaN()) pixelsPerMeter = ART_PIXELS_PER_METER * vectorScale
    }

    /** The depth drawn at its own size, the eye's axis on screen, the ground below the eye (px), world y's way up. */
    private val pictureZ: Float
        get() = if (hasCenter) nearPlane else focalLength
    private val axisX: Float
        get() = if (hasCenter) pictureWidth / 2 + centerX else centerX
    private val groundBelow: Float
        get() = if (hasCenter) nearPlane * vectorScale else nearPlane
    private val up: Float
        get() = if (hasCenter) -1f else 1f

    fun setCenterX(value: Float) {
        centerX = value
        hasCenter = true
    }

    fun setCenterY(value: Float) {
        centerY = value
        hasCenter = true
    }

    fun setCenterY(value: Int) = setCenterY(value.toFloat())

    /** The eye's distance to the picture plane: the focal length. */
    fun setDistance(value: Float) {
        focalLength = value
    }

    fun setNearPlane(value: Float) {
        nearPlane = value
    }

    fun setFarPlane(value: Float) {
        maxZ = value
    }

    /**
     * A ground given in screen rows ([setHorizonY], [setBounds]) with no ground plane (nearPlane 0):
     * a depth is the screen row of its ground (see [project]), one beyond the horizon (above its row)
     * on the horizon's row; x and heights are screen pixels.
     */
    private val isGroundInRows: Boolean
        get() = nearPlane == 0f && !horizonY.isNaN()

    /** Screen x of world x at depth [z]. */
    fun projectX(x: Float, z: Float): Float = if (isGroundInRows) x else axisX + x * getScaleAt(z)

    /** Screen y of world height [y] (over the ground) at depth [z]: heights go up, the screen's y down. */
    fun projectY(y: Float, z: Float): Float =
        if (isGroundInRows) maxOf(z, horizonY) + computeHeight(centerX, z) - y else centerY + (groundBelow - up * y) * getScaleAt(z)

    /** World x at depth [z] of screen x (the inverse of [projectX]). */
    fun screenToWorldX(x: Float, z: Float): Float = if (isGroundInRows) x else (x - axisX) / getScaleAt(z)

    /** World height at depth [z] of screen y (the inverse of [projectY]). */
    fun screenToWorldY(y: Float, z: Float): Float =
        if (isGroundInRows) maxOf(z, horizonY) + computeHeight(centerX, z) - y else up * (groundBelow - (y - centerY) / getScaleAt(z))

    fun unprojectX(x: Float, z: Float): Float = screenToWorldX(x, z)

    fun unprojectY(y: Float, z: Float): Float = screenToWorldY(y, z)

    /**
     * The depth of the ground seen at screen y [y] (projectY inverted at height 0); beyond the
     * horizon the far plane. Without a ground plane (nearPlane 0) depths are laid out as screen
     * y's, and y itself is returned.
     */
    fun project(y: Float): Float {
        if (nearPlane == 0f) return y
        if (y <= centerY) return maxZ
        return depthForY(y)
    }

    /** The screen point of world point [v] (x, height, depth). */
    fun project(v: Vec3): Vec2 = Vec2(projectX(v.components[0], v.components[2]), projectY(v.components[1], v.components[2]))

    /** Depth of the ground point seen at screen y (below the centre). */
    fun depthForY(y: Float): Float = groundBelow * pictureZ / (y - centerY)

    /** Picture pixels per world unit at depth [z]. */
    fun scaleForY(z: Float): Float = getScaleAt(z)

    open fun dispose() {
        isDisposed = true
    }

    /** Dispatched when the projection changes, so things placed through it can re-place. */
    val onChange = rs.lib.mp.event.Signal<rs.lib.mp.event.Event?>()

    /** How many world units of depth one unit of ground distance is. */
    var depthFactor = 1f
    var horizonY = Float.NaN
        private set
    var isDebugEnabled = false
        private set
    private var groundTop = Float.NaN
    private var groundBottom = Float.NaN
    var groundWidth = Float.NaN
        private set

    /** The ground's screen rows: [nearY] the near edge at x [width], [bottomY] the lowest row, [topY] the far edge. */
    fun setBounds(nearY: Float, bottomY: Float, width: Float, topY: Float) {
        groundBottom = maxOf(nearY, bottomY)
        groundTop = topY
        groundWidth = width
    }

    fun setHorizonY(value: Float) {
        horizonY = value
        onChange.dispatch(null)
    }

    fun setDebugEnabled(value: Boolean) {
        isDebugEnabled = value
    }

    /** Screen-space offset of the ground at screen point [x], [y] (added to its row); flat ground has none. */
    open fun computeHeight(x: Float, y: Float): Float = 0f

    /** Depth of the ground seen at screen row [y], held within the ground's rows; the far plane above the horizon. */
    fun toWorldZ(y: Float): Float {
        if (!horizonY.isNaN() && y <= horizonY) return maxZ
        var v = y
        if (!groundBottom.isNaN()) v = minOf(v, groundBottom)
        if (!groundTop.isNaN()) v = maxOf(v, groundTop)
        return project(v)
    }

    companion object {
        const val DEFAULT_MAX_Z = 1000f

        /** The landscapes' art is drawn some 40 pixels a metre (a man 71 px tall) at vector scale 1. */
        const val ART_PIXELS_PER_METER = 40f
    }
}
