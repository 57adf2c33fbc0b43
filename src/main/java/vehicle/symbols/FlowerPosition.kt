package vehicle.symbols

/** Where a flower sits on a vehicle (x, y in the vehicle's vector units) and its [scale]. */
class FlowerPosition(@JvmField val x: Float, @JvmField val y: Float, @JvmField val scale: Float)
