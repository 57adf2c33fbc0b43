package app.landscape.photo

import landscape.LandscapeView
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureRegion
import yo.lib.mp.model.landscape.DepthInfo

/**
 * The photo of a photo landscape view on stage: the photo sprite, moved by the pan shift, and the
 * parallax by tilt that the depth map drives: a pixel at depth d (0 near, 1 far) moves by
 * tiltShift × strength × (focus − d), so the pixels at the focus depth stay still, nearer ones
 * follow the tilt and farther ones go the other way.
 */
class PhotoLandscapeSprite(
    val landscape: LandscapeView,
    val depthInfo: DepthInfo,
    val texture: MpTexture,
    val reflectionTexture: MpTexture?,
    val parallaxTexture: MpTexture?,
) : DisplayContainer() {
    val photo = Sprite(TextureRegion(texture))
    private var focus = 0f
    val tiltShift = Point2()
    val panShift = Point2()

    init {
        name = "photo"
        addChild(photo)
    }

    fun setFocus(value: Float) {
        focus = value
    }

    fun getFocus(): Float = focus

    fun setTiltShift(x: Float, y: Float) {
        tiltShift.x = x
        tiltShift.y = y
    }

    fun setPanShift(x: Float, y: Float) {
        panShift.x = x
        panShift.y = y
        photo.x = x
        photo.y = y
    }

    /** The shift of a pixel at [depth] (0 near .. 1 far), pan and parallax together, into [out]. */
    fun getShiftAt(depth: Float, out: Point2): Point2 {
        val k = depthInfo.strength * (focus - depth)
        out.x = panShift.x + tiltShift.x * k
        out.y = panShift.y + tiltShift.y * k
        return out
    }
}
