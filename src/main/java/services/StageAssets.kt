package services

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import kotlin.math.sqrt

/**
 * The textures the app's scene draws from, made for one stage's renderer.
 */
class StageAssets(renderer: MpPixiRenderer) {
    val skyAtlas = SkyAtlas(renderer)

    /** Textures of the sky. */
    class SkyAtlas(private val renderer: MpPixiRenderer) {
        /**
         * The star point the star sheet stamps: a white disc, opaque in the middle and fading to
         * nothing at its rim ([STAR_SIZE] pixels across).
         */
        val starsTexture: MpTexture by lazy {
            val n = STAR_SIZE
            val data = ByteArray(n * n * 4)
            val c = (n - 1) / 2f
            for (y in 0 until n) {
                for (x in 0 until n) {
                    val d = sqrt((x - c) * (x - c) + (y - c) * (y - c)) / (c + 0.5f)
                    val a = (1f - d).coerceIn(0f, 1f)
                    val i = (y * n + x) * 4
                    data[i] = 0xff.toByte()
                    data[i + 1] = 0xff.toByte()
                    data[i + 2] = 0xff.toByte()
                    data[i + 3] = (a * a * 255f).toInt().toByte()
                }
            }
            MpTexture(renderer.textureManager, n, n, 4, data, 0)
        }
    }

    companion object {
        const val STAR_SIZE = 16
    }
}
