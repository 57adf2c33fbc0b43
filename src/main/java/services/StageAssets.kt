package services

import core.Clock
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoader
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import yo.window.HomePreloadTask
import kotlin.math.sqrt

/**
 * The textures and sprite trees the app's scene draws from, made for one stage's renderer.
 */
class StageAssets(private val renderer: MpPixiRenderer, private val stage: PixiStage? = null) {
    val skyAtlas = SkyAtlas(renderer)

    /** The atlas of the UI's textures: the stage's texture atlas. */
    val uiAtlas: TextureAtlas
        get() = checkNotNull(stage) { "no stage" }.requireTextureAtlas

    private val water = WaterResources(renderer)

    /** Textures of water. */
    fun getWaterResources(): WaterResources = water

    /**
     * The preload of a new stage (the eraser's preview): its UI atlas (the sun's glow...) loads on its GL
     * thread, as the main screen's does (HomePreloadTask.loadStageAtlases, whose font manager is the main
     * screen's); it finishes on the main thread once the atlas is on the stage.
     */
    fun createLoadTask(): Task = object : ManualTask() {
        override fun doRun() {
            renderer.threadController.post {
                val loader = TextureAtlasLoader(renderer, HomePreloadTask.UI_ATLAS_PATH)
                loader.onFinishSignal.add {
                    if (loader.isSuccess) checkNotNull(stage).setTextureAtlas(loader.atlas)
                    Clock.getMainThread().post { done() }
                }
                loader.start()
            }
        }
    }

    /** The landscape's common pieces (balloons...), null until loaded. */
    val landscapeAtlas = SpriteTreeHolder()

    /** Loads [landscapeAtlas] from the assets ([LANDSCAPE_ATLAS_PATH] .png and .bin), also the renderer's sprite tree (the walkers' hearts). */
    fun createLandscapeAtlasLoadTask(): Task = SpriteTreeDiskLoadTask(renderer, LANDSCAPE_ATLAS_PATH, 2).also { t ->
        t.onFinishSignal.add { if (t.isSuccess) { landscapeAtlas.spriteTree = t.spriteTree; renderer.spriteTree = t.spriteTree } }
    }

    /** The landscape's common pieces (as [landscapeAtlas]). */
    fun commons(): SpriteTreeHolder = landscapeAtlas

    /** The pictures of the landscape's small actors (pumpkins...): the common pieces. */
    fun getActorResources(): SpriteTreeHolder = landscapeAtlas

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

        /**
         * The sky's pictures (the sun's disc and crown, the moon's phases, the planes, their light and
         * trace, the clouds): a placeholder, one plain white texture ([SKY_SIZE] square) that each
         * picture covers.
         */
        val atlas: TextureAtlas by lazy {
            val n = SKY_SIZE
            val texture = MpTexture(renderer.textureManager, n, n, 4, ByteArray(n * n * 4) { 0xff.toByte() }, 0)
            val pictures = listOf(Triple("moon_back", 64, 64), Triple("crown", 66, 66), Triple("plane1", 20, 6),
                Triple("plane_red_light", 2, 2), Triple("plane_trace_1", 100, 2), Triple("a1", 120, 48),
                Triple("b", 100, 40), Triple("c", 110, 44), Triple("c2", 90, 36), Triple("j", 128, 50)) +
                (0..15).map { Triple("moon_phase_" + f7.Format.pad(it), 64, 64) }
            val xml = pictures.joinToString("", "<TextureAtlas>", "</TextureAtlas>") { (name, w, h) ->
                "<SubTexture name=\"$name\" x=\"0\" y=\"0\" width=\"$w\" height=\"$h\"/>"
            }
            TextureAtlas(texture, f6.AtlasData.parse(xml))
        }
    }

    /** Textures of water. */
    class WaterResources(private val renderer: MpPixiRenderer) {
        /**
         * The ripple texture water sheets draw: a placeholder, a flat surface (the normal pointing
         * straight up in every pixel), [WATER_SIZE] square.
         */
        private val texture: MpTexture by lazy {
            val n = WATER_SIZE
            val data = ByteArray(n * n * 4)
            for (i in 0 until n * n * 4 step 4) {
                data[i] = 0x80.toByte()
                data[i + 1] = 0x80.toByte()
                data[i + 2] = 0xff.toByte()
                data[i + 3] = 0xff.toByte()
            }
            MpTexture(renderer.textureManager, n, n, 4, data, 0)
        }

        fun getWaterTexture(): MpTexture = texture
    }

    companion object {
        const val LANDSCAPE_ATLAS_PATH = "landscape/share/commons"
        const val WATER_SIZE = 64
        const val STAR_SIZE = 16
        const val SKY_SIZE = 128
    }
}
