/*
 * Puts a lamp bitmap over a ray bitmap and hands the ray's quad geometry to a LightRay. tick moves
 * the angle forward by elapsed time and speed, then fades the lamp by the cosine of that angle.
 * The shared lightColorTransform goes to the ray as it is and to the lamp after glowAlpha is
 * applied, so call redraw or tick after changing it.
 */
package light

import core.DebugFlags
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiStage
import color.ColorTransforms
import kotlin.math.PI
import kotlin.math.cos

/**
 * Lamp image with a rotating light ray.
 */
class LampGlow(lampImage: Bitmap2, rayImage: Bitmap2) : DisplayContainer() {
  private var angleValue = 0f
  private var speed = 1.7f
  @JvmField
  var lightColorTransform: FloatArray = ColorTransforms.createIdentity()
  private var glowAlpha = 1f
  private val lampImage = lampImage
  private val rayImage = rayImage
  private val ray: LightRay

  init {
    setInteractive(false)
    ray = LightRay(rayImage)
    addChild(rayImage)
    ray.setAngle(this.angleValue)
    addChild(rayImage)
    addChild(lampImage)
  }

  private fun updateLightColorTransform() {
    val fs = PixiStage.getInstance().getTempColorTransform()
    ColorTransforms.applyAlpha(lightColorTransform, this.glowAlpha, false, fs)
    lampImage.setColorTransform(fs)
    rayImage.setColorTransform(lightColorTransform)
  }

  override fun doDispose() {
  }

  fun redraw() {
    updateLightColorTransform()
  }

  fun setAngle(angle: Float) {
    angleValue = angle
    ray.setAngle(angle)
  }

  fun setSpeed(value: Float) {
    this.speed = value
  }

  fun setRayDistance(value: Float) {
    ray.setDistance(value)
  }

  fun setRayScale(value: Float) {
    ray.setScale(value)
  }

  fun tick(elapsed: Long) {
    // With speed 1.7, elapsed 20 and tickScale 1, each call adds 1.7 degrees. Past 360 the angle
    // resets to 0 rather than carrying over the excess.
    var angle: Float = this.angleValue + this.speed * elapsed / 20 / DebugFlags.tickScale
    if (angle > 360f) angle = 0f
    setAngle(angle)
    glowAlpha = 0f
    // glowAlpha follows the cosine only in the front half, below 90 or above 270 degrees. At 0 it
    // is 1, at 60 it is 0.5, and elsewhere it stays 0.
    if (angleValue < 90 || angleValue > 270) {
      glowAlpha = cos(angleValue.toDouble() * PI / 180f).toFloat()
    }

    updateLightColorTransform()
  }

  companion object
}
