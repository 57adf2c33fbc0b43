package services

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SpriteTree
import kotlin.math.sqrt

/**
 * The textures and sprite trees the app's scene draws from, made for one stage's renderer.
 */
class StageAssets(renderer: MpPixiRenderer) {
    val skyAtlas = SkyAtlas(renderer)

    /** The landscape's common pieces (balloons...), null until loaded. */
    val landscapeAtlas = SpriteTreeHolder()

    /** One loaded sprite tree, null until it is loaded. */
    class SpriteTreeHolder {
        var spriteTree: SpriteTree? = null
    }

    /** Textures of the sky. */
    class SkyAtlas(private val renderer: MpPixiRenderer) {
        /**
         * The star point the star sheet stamps: a placeholder, a plain white disc ([STAR_SIZE]
         * pixels across).
         */
        val starsTexture: MpTexture by lazy {
            val n = STAR_SIZE
            val data = ByteArray(n * n * 4)
            val c = (n - 1) / 2f
            for (y in 0 until n) {
                for (x in 0 until n) {
                    val d = sqrt((x - c) * (x - c) + (y - c) * (y - c)) / (c + 0.5f)
                    val a = if (d <= 1f) 1f else 0f
                    val i = (y * n + x) * 4
                    data[i] = 0xff.toByte()
                    data[i + 1] = 0xff.toByte()
                    data[i + 2] = 0xff.toByte()
                    data[i + 3] = (a * 255f).toInt().toByte()
                }
            }
            MpTexture(renderer.textureManager, n, n, 4, data, 0)
        }
    }

    companion object {
        const val STAR_SIZE = 16
    }
}
