package services

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureAtlas
import yo.lib.mp.model.ui.WeatherIconPicker
import stage.YoStage

/**
 * The program's stage on a GL surface: the root of the scene the surface's renderer draws, with
 * the textures and sprite trees ([assets]) its scene draws from. The last one made is [instance].
 */
open class AppServices(renderer: MpPixiRenderer) : YoStage(renderer) {
    val assets = StageAssets(renderer, this)

    init {
        current = this
    }

    /** The stage of the app's screen: this one. */
    fun screen(): AppServices = this

    /** The stage's shared textures (the same as [assets]). */
    fun getResources(): StageAssets = assets

    /** What loads the stage's assets ahead of a landscape. */
    fun getPreloader(): StageAssets = assets

    fun resources(): StageAssets = assets

    /** The renderer that draws this screen. */
    fun renderer(): MpPixiRenderer = renderer

    /** The stage's UI texture atlas; throws while none is set. */
    fun textureAtlas(): TextureAtlas = requireTextureAtlas

    /** The atlas of the UI's textures: the stage's texture atlas. */
    fun getUiAtlas(): TextureAtlas = requireTextureAtlas

    @get:JvmName("uiAtlasValue")
    val uiAtlas: TextureAtlas
        get() = requireTextureAtlas

    /** The atlas of the UI's icons (the UI atlas). */
    fun getIconAtlas(): TextureAtlas = requireTextureAtlas

    private val weatherIconPicker = WeatherIconPicker()

    /** Picks the weather icons the UI shows. */
    fun getWeatherIconPicker(): WeatherIconPicker = weatherIconPicker

    /** These services themselves (the holder of the atlas and the renderer). */
    @JvmName("self")
    fun get(): AppServices = this

    private val sprites by lazy { SpriteAtlas(this) }

    /** Sprites of the UI's textures. */
    fun getAtlas(): SpriteAtlas = sprites

    val atlas: SpriteAtlas
        @JvmName("atlasValue") get() = sprites

    /** The app's drawing context: this stage, with its textures and atlas. */
    fun getContext(): AppServices = this

    val context: AppServices
        @JvmName("contextValue") get() = this

    /** The sprite tree of the landscapes' common pieces (eggs, balloons...). */
    fun getLandscapeRoot(): StageAssets.SpriteTreeHolder = assets.landscapeAtlas

    val app: AppServices
        get() = this

    val textures: AppServices
        get() = this

    fun uiManager(): scene.StyleSource = getUiManager()

    private var preview: landscape.LandscapeView2? = null

    /** The view that shows the landscape on this stage (with its scroll controller); set by the screen that holds it. */
    fun getLandscapePreview(): landscape.LandscapeView2 = checkNotNull(preview) { "no landscape view yet" }

    fun setLandscapePreview(value: landscape.LandscapeView2?) {
        preview = value
    }

    fun landscapeView(): landscape.LandscapeView2 = getLandscapePreview()

    private val uiController = StageUiController()

    /** What the stage's UI asks of the host (a landscape picked, the alarm clock). */
    fun getUiController(): StageUiController = uiController

    companion object {
        private var current: AppServices? = null

        /** The last one made; throws before any. */
        val instance: AppServices
            @JvmName("instanceValue") get() = checkNotNull(current) { "no AppServices yet" }

        @JvmStatic
        fun getInstance(): AppServices = instance

        @JvmStatic
        fun get(): AppServices = instance

        /** The stage of the calling thread (see PixiStage.getCurrent), which must be an AppServices. */
        @JvmStatic
        fun requireStageServices(): AppServices = PixiStage.getCurrent() as AppServices
    }
}
