package curve

/** One key of a [Curve]: the value y at x. */
class CurvePoint(val x: Float, val y: Float)
