package app.image

import rs.lib.mp.pixi.MpTexture

/**
 * A photo's depth map: the grey or RGBA pixels of depth.png, kept in memory to be read (which
 * pixels are near, which far) and on the GPU for the parallax shader. [getFormat] tells how the
 * depth is stored (see DepthInfo: 1 is the green channel).
 */
class DepthMap(val texture: MpTexture, private val format: Int) {
    fun getFormat(): Int = format

    val width: Int get() = texture.width
    val height: Int get() = texture.height

    /**
     * The byte of [channel] of the pixel at (x, y), 0..255; positions outside are clamped to the
     * edge. A grey map has one channel, read whatever channel is asked.
     */
    fun getPixel(x: Int, y: Int, channel: Int): Int {
        val data = texture.data ?: return 0
        val w = texture.width
        val h = texture.height
        if (w <= 0 || h <= 0) return 0
        val n = texture.getComponentCount().coerceAtLeast(1)
        val cx = x.coerceIn(0, w - 1)
        val cy = y.coerceIn(0, h - 1)
        val c = if (n == 1) 0 else channel.coerceIn(0, n - 1)
        val i = (cy * w + cx) * n + c
        if (i >= data.size) return 0
        return data[i].toInt() and 0xff
    }

    fun dispose() {
        texture.dispose()
    }
}
