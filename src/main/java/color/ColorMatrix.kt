package color

// Colour transforms (see ColorTransforms: 4 multipliers, then 4 offsets) under their matrix names.

/** A new identity colour transform. */
fun createColorMatrix(): FloatArray = ColorTransforms.create()

/** Writes into [out] the transform applying [a] and then [b]; [out] may be [a] or [b]. */
fun concatColorMatrix(a: FloatArray, b: FloatArray, out: FloatArray): FloatArray = ColorTransforms.concat(a, b, out)

/** Makes [ct] paint the colour [rgb] (0xRRGGBB), keeping alpha. */
fun setColor(ct: FloatArray, rgb: Int): FloatArray = ColorTransforms.setColor(ct, rgb)
