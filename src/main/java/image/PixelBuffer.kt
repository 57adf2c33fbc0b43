package image

/**
 * Pixels of an image in memory: width x height pixels of componentCount bytes each (1 grey,
 * 3 RGB, 4 RGBA), rows top to bottom.
 */
class PixelBuffer(width: Int, height: Int, val componentCount: Int, pixels: ByteArray? = null) {
    var width = width
        private set
    var height = height
        private set
    var pixels: ByteArray = pixels ?: ByteArray(width * height * componentCount)
        private set

    /**
     * Scales the image to newWidth x newHeight; filter 0 takes the nearest pixel, any other value
     * averages the source pixels each target pixel covers.
     */
    fun resize(newWidth: Int, newHeight: Int, filter: Int) {
        if (newWidth == width && newHeight == height) return
        val c = componentCount
        val out = ByteArray(newWidth * newHeight * c)
        for (ty in 0 until newHeight) {
            val sy0 = ty * height / newHeight
            val sy1 = if (filter == 0) sy0 + 1 else maxOf(sy0 + 1, (ty + 1) * height / newHeight)
            for (tx in 0 until newWidth) {
                val sx0 = tx * width / newWidth
                val sx1 = if (filter == 0) sx0 + 1 else maxOf(sx0 + 1, (tx + 1) * width / newWidth)
                val n = (sy1 - sy0) * (sx1 - sx0)
                for (k in 0 until c) {
                    var sum = 0
                    for (sy in sy0 until sy1) for (sx in sx0 until sx1) {
                        sum += pixels[(sy * width + sx) * c + k].toInt() and 0xff
                    }
                    out[(ty * newWidth + tx) * c + k] = (sum / n).toByte()
                }
            }
        }
        pixels = out
        width = newWidth
        height = newHeight
    }
}
