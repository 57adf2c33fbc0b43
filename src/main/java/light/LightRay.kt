/*
 * Turns an angle, distance and scale into the four corners of a ray bitmap by projecting a point
 * on a circle with a perspective divide. setAngle and setDistance rebuild the vertices at once.
 * setScale only stores the factor, which takes effect on the next angle or distance change.
 */
package light

import rs.lib.mp.pixi.Bitmap2
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Light ray generator based on image.
 */
class LightRay(private val image: Bitmap2) {
  private var angleValue = 0f
  private var scale = 1f
  private var distance = 400f

  private var height = 70f
  private var width = 5f

  private fun updateGeometry() {
    val vertices: FloatArray = Companion.computeVertices(angleValue, distance, width, height)
    // The ray is hidden when its projected tip is within 2 units of the lamp horizontally. This
    // happens near angles 0 and 180, where the cosine is about zero.
    image.setVisible(abs(vertices[0]) > 2)
    // Vertices 0 and 3 sit at the lamp end, offset by the half width. Vertices 1 and 2 sit at the
    // projected tip, spread by the half height.
    image.setVertex(0, RayOffset.offsetX() * scale + 0f, (vertices[2] + RayOffset.offsetY()) * scale)
    image.setVertex(1, (vertices[0] + RayOffset.offsetX()) * scale, (vertices[3] + RayOffset.offsetY()) * scale)
    image.setVertex(2, (vertices[0] + RayOffset.offsetX()) * scale, (vertices[4] + RayOffset.offsetY()) * scale)
    image.setVertex(3, 0f + RayOffset.offsetX() * scale, (vertices[1] + RayOffset.offsetY()) * scale)
  }

  fun setAngle(angle: Float) {
    this.angleValue = angle
    updateGeometry()
  }

  fun setDistance(d: Float) {
    this.distance = d
    updateGeometry()
  }

  fun setScale(newScale: Float) {
    this.scale = newScale
  }

  companion object {
    // Projects the ray end points with a focal distance of 500
    fun computeVertices(angle: Float, distance: Float, width: Float, height: Float): FloatArray {
      // Angle 0 maps to -90 degrees. With distance 400 the tip lands at y = 300 - 400 = -100,
      // depth 400, so the tip half-height scales by 500/400 = 1.25. At angle 180 the depth is 1200
      // and it shrinks to about 0.42.
      val angleInRadians = ((-angle - 90f) * Math.PI / 180f).toFloat().toDouble()
      val cos = cos(angleInRadians)

      val y = (sin(angleInRadians) * distance + 100f + 200f).toFloat()

      val halfWidth = width / 2f
      val halfHeight = height / 2f

      val depth = y + 500f
      // The lamp end always uses depth 500, so its half width of 2.5 passes through unscaled.
      val baseDepth = 0 + 500f

      return floatArrayOf(
        (cos * distance).toFloat() * 500f / depth,
        (halfWidth + 0f) * 500f / baseDepth,
        (0f - halfWidth) * 500f / baseDepth,
        (0f - halfHeight) * 500f / depth,
        (halfHeight + 0f) * 500f / depth
      )
    }
  }
}
