package bits

/**
 * Conversions between 32-bit floats and the bits of 16-bit IEEE half floats, as GL's HALF_FLOAT
 * vertex attributes expect them.
 */
object FloatBits {
    /**
     * The half float nearest to f (round to nearest even), as the 16 bits of a short; values past
     * the half range become infinity, tiny ones subnormal or zero.
     */
    @JvmStatic
    fun toHalfFloat(f: Float): Short {
        val bits = f.toRawBits()
        val sign = (bits ushr 16) and 0x8000
        val exp = (bits ushr 23) and 0xff
        var mant = bits and 0x7fffff
        if (exp == 0xff) {
            // infinity or NaN
            return (sign or 0x7c00 or (if (mant != 0) 0x200 else 0)).toShort()
        }
        val e = exp - 127 + 15
        if (e >= 0x1f) return (sign or 0x7c00).toShort()
        if (e <= 0) {
            if (e < -10) return sign.toShort()
            mant = mant or 0x800000
            val shift = 14 - e
            var half = mant ushr shift
            val rest = mant and ((1 shl shift) - 1)
            val halfway = 1 shl (shift - 1)
            if (rest > halfway || (rest == halfway && (half and 1) != 0)) half++
            return (sign or half).toShort()
        }
        var half = (e shl 10) or (mant ushr 13)
        val rest = mant and 0x1fff
        if (rest > 0x1000 || (rest == 0x1000 && (half and 1) != 0)) half++
        return (sign or half).toShort()
    }

    /**
     * The float value of the half float whose bits h holds.
     */
    @JvmStatic
    fun fromHalfFloat(h: Short): Float {
        val bits = h.toInt() and 0xffff
        val sign = if (bits and 0x8000 != 0) -1f else 1f
        val exp = (bits ushr 10) and 0x1f
        val mant = bits and 0x3ff
        return when (exp) {
            0 -> sign * mant * Math.pow(2.0, -24.0).toFloat()
            0x1f -> if (mant == 0) sign * Float.POSITIVE_INFINITY else Float.NaN
            else -> sign * (1f + mant / 1024f) * Math.pow(2.0, (exp - 15).toDouble()).toFloat()
        }
    }
}
