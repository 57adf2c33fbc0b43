package geometry

/**
 * A point of double coordinates.
 */
class Point2(@JvmField var x: Double, @JvmField var y: Double)
