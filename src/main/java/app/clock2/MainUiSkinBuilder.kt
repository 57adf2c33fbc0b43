/*
 * Builds the look of the app's main UI controls by registering one styler object per control name
 * with the StyledSkinBuilder base. Each styler gets a CachedLayoutObject, casts it to the concrete
 * view it expects and fills in skins, shadow filters, paddings and sizes, all scaled by
 * uiManager.scale and chosen per DeviceProfile (phone, tablet or large screen). Texture skins and
 * cursor regions are read once from the stage's texture atlas during construction. The shadow
 * filters are assigned in the first init block and only read later, when a styler runs. Most
 * background skins are AlphaSkin wrappers that name the style keys they follow in normal and dark
 * mode.
 */
package app.clock2

import app.forecast.ui.ClassicInspectorView
import yo.lib.skin.SkinnedContainer
import controls.TooltipPointer
import app.tablet.TooltipView
import config.AppConfig
import app.screen.CopyrightBar
import app.welralor.WelraLorView as CrumbBarView
import core.DebugFlags
import device.DeviceProfile
import folder.InspectorFolderView
import forecast.DayTileView
import forecast.ForecastPanel
import forecast.StateSkin
import app.ui.SkinFrame
import app.ui.TextureImage
import app.header.HeaderBar
import math.MathUtils
import app.inspector.PhoneInspectorView
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureRegion
import scene.AlphaSkin
import scene.Button2
import scene.CachedLayoutObject
import scene.MonitorButton
import scene.StyleSource
import scene.StyledSkinBuilder
import services.AppServices
import text.FilterFactory
import font.ShadowFilter
import texture.NineSliceTexture
import texture.ScalableTexture
import timebar.TimeBar
import app.tablet.LocationButtonView
import app.tablet.TopBarView
import app.weather.WeatherStatePanelView
import kotlin.math.floor

/**
 * Property initializers and init blocks run in the order they are written, so the atlas-backed
 * skins and cursor regions exist before the filters are made and the stylers registered.
 */
open class MainUiSkinBuilder(val uiManager: StyleSource) : StyledSkinBuilder() {
    companion object {
    }

    /**
     * Read from uiManager on every access, so every size computed below follows the current scale.
     */
    protected val scale: Float
        get() {
            return uiManager.scale
        }

    /**
     * The cast throws ClassCastException during construction if uiManager.stage is not an
     * AppServices, because the skin fields below read this atlas at once.
     */
    val assets: TextureAtlas
        get() {
            return (uiManager.stage as AppServices).textureAtlas()
        }

    /**
     * Computed anew on each access from the current profile. With scale 1.5 a large screen gets
     * 26*1.5 = 39, a non-phone 36 and a phone 24; large screen is tested first, so it wins over
     * the phone check. Only used to size titleFilter.
     */
    private val headerHeight: Int
        get() {
            val profile = DeviceProfile.profile
            return if (profile.isLargeScreen) MathUtils.truncateFloatToInt(26 * scale) else if (!profile.isPhone) MathUtils.truncateFloatToInt(24 * scale) else MathUtils.truncateFloatToInt(16 * scale)
        }
    /**
     * Phone vs other: with scale 2, 30 on a phone and 34 elsewhere; feeds primaryFilter.
     */
    private val iconInset: Int
        get() {
            return if (DeviceProfile.profile.isPhone) MathUtils.truncateFloatToInt(15 * scale) else MathUtils.truncateFloatToInt(17 * scale)
        }
    /**
     * Tablets and large screens get the larger 21*scale, every other device 18*scale; feeds
     * secondaryFilter.
     */
    private val spacing: Int
        get() {
            return if (!DeviceProfile.profile.isTablet && !DeviceProfile.profile.isLargeScreen) MathUtils.truncateFloatToInt(18 * scale) else MathUtils.truncateFloatToInt(21 * scale)
        }

    /**
     * Nine-slice border of 18*scale on the near edges and 78*scale on the far values; with scale 2
     * that is Rect2(36, 36, 156, 156). Unlike the tab skins below, these values are not floored.
     */
    protected val roundRectSkin: NineSliceTexture = assets.requireSubTexture("round-rect").let {
        val mx = scale * 18f
        val border = Rect2(mx, mx, 78 * scale, 78 * scale)
        NineSliceTexture(it, border)
    }

    /**
     * Border values are floored so slices land on whole pixels: with scale 1.5, edge 36, tabFront
     * 79.5 becomes 79 and tabBack 76.5 becomes 76.
     */
    protected val roundTabSkin: NineSliceTexture = assets.requireSubTexture("round-tab").let{
        val edge = scale * 24f
        val tabFront = 53 * scale
        val tabBack = 51 * scale
        val border = Rect2(floor(edge), floor(edge), floor(tabFront), floor(tabBack))
        NineSliceTexture(it, border)
    }

    /**
     * Same as roundTabSkin except the last value uses 46 instead of 51; with scale 1.5 that is
     * floor(69) = 69.
     */
    protected val roundTabInvertedSkin: NineSliceTexture =  assets.requireSubTexture("round-tab-inverted").let{
        val edge = scale * 24f
        val tabFront = 53 * scale
        val tabBack = 46 * scale
        val border = Rect2(floor(edge), floor(edge), floor(tabFront), floor(tabBack))
        NineSliceTexture(it, border)
    }

    /**
     * The device profile is read once here, so the live button texture keeps the phone or
     * non-phone split it was built with. A phone gives 19*scale and (28-19)*scale, so with scale 2
     * that is 38 and 18; other devices give 46 and 34 with scale 2. The last argument asks for
     * horizontal scaling.
     */
    protected val liveButtonSkin: ScalableTexture = DeviceProfile.profile.let {
        val l = if (it.isPhone) 19f else 23f
        val r = if (it.isPhone) 28f else 40f
        ScalableTexture(assets.requireSubTexture("live-button-up"),  l * scale, (r - l) * scale, "horizontal")
    }
    /**
     * Stripe texture for the time bar's timeline, with 14*scale and 5*scale passed to
     * ScalableTexture.
     */
    protected val timeStripeSkin: ScalableTexture = assets.requireSubTexture("time-stripe-round").let {
        ScalableTexture(it, 14 * scale, 5 * scale)
    }
    /**
     * The !! makes construction fail with NullPointerException if any of these four cursor
     * textures is missing from the atlas; TimeBarStyler wraps them in bitmaps later.
     */
    private val cursorDot: TextureRegion = assets.findSubTexture("cursor-dot")!!
    protected val cursor: TextureRegion = assets.findSubTexture("cursor")!!
    protected val cursorShadow: TextureRegion = assets.findSubTexture("cursor-shadow")!!
    protected val cursorGlow: TextureRegion = assets.findSubTexture("cursor-glow")!!

    init {
        // Text styles shared by the stylers below
        val fonts = FontFamilies.instance
        // Each filter gets a size from the getters above or below. The getters have no backing
        // field, so buttonHeight, buttonPadding and buttonWidth can be read here even though they
        // are declared further down. These assignments must come before any styler runs, because
        // the stylers read the filters when they style a control.
        primaryFilter = ShadowFilter(fonts.defaultFamily, iconInset)
        secondaryFilter = ShadowFilter(fonts.defaultFamily, spacing)
        textFilter = ShadowFilter(fonts.lightFamily, buttonHeight)
        titleFilter = ShadowFilter(fonts.defaultFamily, headerHeight)
        stripeFilter = ShadowFilter(fonts.defaultFamily, buttonPadding)
        iconFilter = ShadowFilter(fonts.lightFamily, buttonWidth)
    }

    init {
        // registerStyler pairs a styler with a control name, and bindSkin pairs one with a control
        // name plus a skin name, such as RsButton with yo-transparent-button. Each call makes a
        // new styler instance, so the two landscape panel names get separate LandscapePanelStyler
        // objects.
        registerStyler(DefaultButtonStyler(), "RsButton")
        bindSkin(TransparentButtonStyler(), "RsButton", "yo-transparent-button")
        registerStyler(NanoMonitorStyler(), "NanoMonitor")

        registerStyler(HeaderLocationButtonStyler(), "HeaderLocationButton")
        registerStyler(LocationButtonStyler(), "LocationButton")
        registerStyler(TopBarStyler(), "TopBar")
        registerStyler(HeaderStyler(), "Header")
        registerStyler(RefreshSwitchStyler(), "RefreshSwitch")
        registerStyler(RoundButtonStyler(), "round-button")
        bindSkin(GameButtonStyler(), "RsButton", "game-button")
        bindSkin(ActionButtonStyler(), "RsButton", "action-button")
        bindSkin(LiveButtonStyler(), "RsButton", "yo-live-button")
        bindSkin(TvButtonStyler(), "RsButton", "tv-button")
        bindSkin(CloseButtonStyler(), "RsButton", "close-button")
        bindSkin(MessageLabelStyler(), "RsButton", "message-label")
        registerStyler(TooltipStyler(), "RsTooltip")
        registerStyler(SkinnedContainerStyler(), "RsSkinnedContainer")
        registerStyler(TimeLabelStyler(), "TimeLabel")
        registerStyler(TimeIndicatorStyler(), "TimeIndicator")
        registerStyler(InspectorFolderStyler(), "InspectorFolder")
        registerStyler(PhoneInspectorStyler(), "PhoneInspector")
        bindSkin(PhoneInspectorBackgroundStyler(), "PhoneInspector", "background")
        registerStyler(ClassicInspectorStyler(), "ClassicInspector")
        bindSkin(ClassicInspectorBackgroundStyler(), "ClassicInspector", "background")
        registerStyler(WelraLorStyler(), "WelraLor")
        registerStyler(CopyrightBarStyler(), "CopyrightBar")
        registerStyler(TimeBarStyler(), "TimeBar")
        registerStyler(ForecastPanelStyler(), "ForecastPanel")
        registerStyler(DayTileStyler(), "DayTile")
        registerStyler(DayTileSeparatorStyler(), "DayTileSeparator")
        registerStyler(BackgroundContainerStyler(), "RsSkinnedContainer")
        registerStyler(WeatherStatePanelStyler(), "WeatherStatePanel")
        registerStyler(LandscapePanelStyler(), "AppLandscapePanel")
        registerStyler(LandscapePanelStyler(), "WallpaperLandscapePanel")
    }

    /**
     * Circular background for round buttons. It follows the backgroundAlpha/backgroundColor keys
     * normally and the dark keys in dark mode.
     */
    private fun createContainerSkin(): AlphaSkin {
        val skin = AlphaSkin(CircleShape())
        skin.name = "skin"
        skin.alphaKey = "backgroundAlpha"
        skin.colorKey = "backgroundColor"
        skin.darkAlphaKey = "darkBackgroundAlpha"
        skin.darkColorKey = "darkBackgroundColor"
        return skin
    }

    /**
     * Same key mapping as createContainerSkin, but the round-rect nine-slice frame is the body.
     */
    private fun createRoundRectSkin(): AlphaSkin {
        val frame = SkinFrame(roundRectSkin, 0f)
        val skin = AlphaSkin(frame)
        skin.name = "skin"
        skin.alphaKey = "backgroundAlpha"
        skin.colorKey = "backgroundColor"
        skin.darkAlphaKey = "darkBackgroundAlpha"
        skin.darkColorKey = "darkBackgroundColor"
        return skin
    }

    /**
     * Like createRoundRectSkin but with no name set on the skin. It is shared by the panel,
     * container, TV button and time indicator stylers.
     */
    private fun createBackgroundSkin(): DisplayObject {
        return AlphaSkin(SkinFrame(roundRectSkin,0f)).also {
            it.alphaKey = "backgroundAlpha"
            it.colorKey = "backgroundColor"
            it.darkAlphaKey = "darkBackgroundAlpha"
            it.darkColorKey = "darkBackgroundColor"
        }
    }

    /**
     * Plain translucent rectangle with a fixed colour and alpha 0.55 instead of style keys;
     * ForecastPanelStyler sets the same two values on the panel itself.
     */
    private fun createDimShape(): SolidRect {
        return SolidRect().apply {
            setColor(0x7d7d7d)
            setAlpha(0.55f)
        }
    }

    /**
     * The key mapping is the reverse of createBackgroundSkin: the dark keys are used in normal
     * mode and the plain background keys in dark mode. Header, top bar and day tile separators use
     * it.
     */
    protected fun createDarkBackgroundSkin(): DisplayObject {
        return AlphaSkin(SolidRect()).also {
            it.name = "skin"
            it.alphaKey = "darkBackgroundAlpha"
            it.colorKey = "darkBackgroundColor"
            it.darkAlphaKey = "backgroundAlpha"
            it.darkColorKey = "backgroundColor"
        }
    }

    /**
     * Starts with alpha 0, so it is not visible at first. Both the normal and the dark key pairs
     * point to the dark background keys.
     */
    protected fun createEmptySkin(): AlphaSkin {
        val skin = AlphaSkin()
        skin.alphaKey = "darkBackgroundAlpha"
        skin.colorKey = "darkBackgroundColor"
        skin.alpha = 0f
        skin.darkAlphaKey = "darkBackgroundAlpha"
        skin.darkColorKey = "darkBackgroundColor"
        return skin
    }

    /**
     * Common button setup. Several stylers call this first and then override parts of it, so
     * anything they set afterwards wins. It reads the scale once into a local.
     */
    protected fun styleButton(button: Button2) {
        val scale = scale
        button.paddingTop = scale * 4
        button.paddingBottom = scale * 4
        button.paddingLeft = scale * 8
        button.paddingRight = scale * 8
        button.iconGap = 6f * scale
        button.minWidth = scale * 44
        button.minHeight = scale * 44
        button.fontStyle = primaryFilter
        button.alphaKey = "alpha"
        button.colorKey = "color"
        // This second assignment replaces the 6*scale gap set a few lines up, so the gap ends as
        // 0.
        button.iconGap = 0f
        // Square size: with scale 1.5, floor(54) = 54 on non-tablets and floor(81) = 81 on
        // tablets. Only isTablet is checked here, while RoundButtonStyler also treats large
        // screens as tablets.
        var size = floor(36 * scale)
        if (DeviceProfile.profile.isTablet) {
            size = floor(54 * scale)
        }
        button.width = size
        button.height = size
    }

    override fun doInit() {
    }

    /**
     * Pressed or focused skin with fixed full alpha in both modes and only a colour key
     * (focusColor). The body defaults to the round-rect frame, and RoundButtonStyler passes a
     * CircleShape instead.
     */
    protected fun createFocusedSkin(body: DisplayObject = SkinFrame(roundRectSkin, 0f)): AlphaSkin {
        val skin = AlphaSkin(body)
        skin.name = "skin"
        skin.alpha = 1f
        skin.colorKey = "focusColor"
        skin.darkAlpha = 1f
        return skin
    }

    /**
     * Picks the day tile's background. On large screens the today tile gets a round-rect frame
     * with left, top and bottom called, and the tomorrow tile one with right, top and bottom.
     * Every other case, including phones and tiles that are neither today nor tomorrow, falls back
     * to a SolidRect. All cases then get the reversed key mapping of createDarkBackgroundSkin.
     */
    protected fun createTileSkin(tile: DayTileView): DisplayObject {
        var bkg: AlphaSkin? = null
        val largeScreen = DeviceProfile.profile.isLargeScreen
        if (largeScreen) {
            if (tile.isToday) {
                bkg = SkinFrame(roundRectSkin, 0f).also { it.left(); it.top(); it.bottom() }.let { AlphaSkin(it) }
            } else if (tile.isTomorrow) {
                bkg = SkinFrame(roundRectSkin, 0f).also { it.right(); it.top(); it.bottom() }.let { AlphaSkin(it) }
            }
        }

        if(bkg == null) {
            bkg = AlphaSkin(SolidRect())
        }

        bkg.name = "skin"
        bkg.alphaKey = "darkBackgroundAlpha"
        bkg.colorKey = "darkBackgroundColor"
        bkg.darkAlphaKey = "backgroundAlpha"
        bkg.darkColorKey = "backgroundColor"
        return bkg
    }

    /**
     * Phone 43*scale, otherwise 50*scale; with scale 2 that is 86 or 100. Only used for
     * iconFilter.
     */
    protected val buttonWidth: Int
        get() {
            return if (DeviceProfile.profile.isPhone) MathUtils.truncateFloatToInt(43 * scale) else MathUtils.truncateFloatToInt(50 * scale)
        }
    /**
     * Large screen first (35*scale), then any non-phone (42*scale), then phone (29*scale). With
     * scale 2: 70, 84, 58. Only used for textFilter.
     */
    protected val buttonHeight: Int
        get() {
            val profile = DeviceProfile.profile
            return if (profile.isLargeScreen) MathUtils.truncateFloatToInt(35 * scale) else if (!profile.isPhone) MathUtils.truncateFloatToInt(42 * scale) else MathUtils.truncateFloatToInt(29 * scale)
        }
    /**
     * Phone 12*scale, otherwise 18*scale; feeds stripeFilter.
     */
    protected val buttonPadding: Int
        get() {
            return if (DeviceProfile.profile.isPhone) MathUtils.truncateFloatToInt(12 * scale) else MathUtils.truncateFloatToInt(18 * scale)
        }

    /**
     * Button with an invisible up skin (alpha 0) and the focus-coloured round-rect when pressed.
     */
    private inner class TransparentButtonStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val button = control as Button2
            styleButton(button)

            button.upSkin = createEmptySkin()
            button.downSkin = createFocusedSkin()
        }
    }

    /**
     * Open so subclasses can change the base RsButton look, which is styleButton plus a round-rect
     * up skin.
     */
    protected open inner class DefaultButtonStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val button = control as Button2
            styleButton(button)

            button.upSkin = createRoundRectSkin()
        }
    }

    /**
     * The cast to MonitorButton throws if the control is some other Button2. The secondary filter
     * replaces the primary one that styleButton set.
     */
    private inner class NanoMonitorStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val button: Button2 = control as MonitorButton
            styleButton(button)

            button.upSkin = createRoundRectSkin()
            button.fontStyle = secondaryFilter
        }
    }

    /**
     * Builds the same skin as createRoundRectSkin, inline.
     */
    private inner class InspectorFolderStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            (control as InspectorFolderView).background = AlphaSkin(SkinFrame(roundRectSkin,0f)).also {
                it.name = "skin"
                it.alphaKey = "backgroundAlpha"
                it.colorKey = "backgroundColor"
                it.darkAlphaKey = "darkBackgroundAlpha"
                it.darkColorKey = "darkBackgroundColor"
            }
        }
    }

    /**
     * Shared by the app and wallpaper landscape panel names.
     */
    protected inner class LandscapePanelStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            (control as LandscapePanel).background = createBackgroundSkin()
        }
    }


    /**
     * The live button does not call styleButton, so every size and padding here is set from
     * scratch.
     */
    private inner class LiveButtonStyler : ControlStyler() {

        override fun styleControl(control: CachedLayoutObject) {
            val button = control as Button2
            button.pressable  = true

            // The atlas comes from the stage services rather than the assets property, though both
            // reach a textureAtlas.
            val atlas = AppServices.requireStageServices().textureAtlas()

            // When AppConfig.mirrored is set, scaleX = -1 flips the texture horizontally. Each
            // state builds its own TextureImage, so the up and down skins never share a display
            // object.
            button.upSkin = AlphaSkin(TextureImage(liveButtonSkin, 0f).also {if(AppConfig.mirrored) it.scaleX = -1f}).apply {
                name = "skin"
                alphaKey = "backgroundAlpha"
                colorKey = "backgroundColor"
                darkAlphaKey = "darkBackgroundAlpha"
                darkColorKey = "darkBackgroundColor"
                // Both lines are qualified with button, so inside this apply block they set the
                // button's keys, not the skin's.
                button.alphaKey = "alpha"
                button.colorKey = "color"
                name = "liveButton upSkin"
            }

            button.downSkin = AlphaSkin(TextureImage(liveButtonSkin, 0f).also {if(AppConfig.mirrored) it.scaleX = -1f}).apply {
                name = "skin"
                alpha = 1f
                colorKey = "focusColor"
                darkAlpha = 1f
            }

            button.centered = true
            // The value is truncated to a whole pixel: with scale 1.75, 10.5 becomes 10.
            button.iconGap = (6 * scale).toInt().toFloat()

            // Phones use the secondary style for the label, larger screens the primary one
            val labelStyle: ShadowFilter
            if (DeviceProfile.profile.isPhone) {
                // On phones the vertical padding is zero and the side paddings come from the two
                // setter calls.
                button.paddingTop =  (0 * scale)
                button.paddingBottom =  (0 * scale)
                button.setAlternatePadding(12 * scale)
                button.setHorizontalPadding(8 * scale)
                labelStyle = secondaryFilter
            } else {

                // Non-phone vertical padding is truncated: with scale 1.75, 17.5 becomes 17.
                button.paddingTop =  (10 * scale).toInt().toFloat()
                button.paddingBottom =  (10 * scale).toInt().toFloat()
                button.setAlternatePadding(20 * scale)
                button.setHorizontalPadding(20 * scale)
                labelStyle = primaryFilter
            }

            button.label = FilterFactory.instance.createLabel(labelStyle)

            // Width and height are truncated to whole pixels; with scale 1.5 that gives 105 by 52.
            // The minimums are left unrounded.
            button.width = (70 * scale).toInt().toFloat()
            button.height = (35 * scale).toInt().toFloat()
            button.minWidth = 30 * scale
            button.minHeight = 75 * scale
            button.icon = Bitmap2(atlas.findSubTexture("live-rewind"), false)
            // Ties icon clipping to the same mirrored flag that flipped the skins above.
            button.iconClipped = AppConfig.mirrored
            button.colorOverride = 0xffffff
            button.iconAlign = 0
        }
    }

    /**
     * Small circular close button; the circle sprite follows only the background alpha and colour
     * keys, with no dark-mode keys.
     */
    private inner class CloseButtonStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val button = control as Button2

            val atlas = AppServices.requireStageServices().textureAtlas()
            val img = atlas.requireSprite("small-circle")
            button.upSkin = AlphaSkin(img).also {
                it.alphaKey = "backgroundAlpha"
                it.colorKey = "backgroundColor"
            }

            button.alphaKey = "alpha"
            button.colorKey = "color"
            button.icon = atlas.requireSprite("small-close-icon")
        }
    }

    /**
     * Fills the switch with two bitmaps from the atlas, a circle container and a refresh icon.
     */
    private inner class RefreshSwitchStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val switch = control as RefreshSwitch

            val atlas = AppServices.requireStageServices().textureAtlas()
            switch.circle = Bitmap2(atlas.requireSubTexture("ic_circle_container_24dp"), false)
            switch.icon = Bitmap2(atlas.requireSubTexture("ic_refresh_white_24dp"), false)
        }
    }

    /**
     * The header uses the reversed dark background skin; topInset is 0 whatever the scale.
     */
    private inner class HeaderStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val header = control as HeaderBar
            header.topInset = 0 * scale
            header.background = createDarkBackgroundSkin()
            header.shadowFilter = primaryFilter
        }
    }

    /**
     * A styled button used as a static label. After styleButton it clears the alpha and colour
     * keys, gives the skin a fixed colour with alpha 0.8 (1 in dark mode) and turns off
     * interaction.
     */
    private inner class MessageLabelStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val b = control as Button2
            styleButton(b)

            b.fontStyle = secondaryFilter
            b.padding = 8 * scale
            b.alphaKey = null
            b.colorKey = null
            b.upSkin = AlphaSkin(SkinFrame(roundRectSkin,0f)).apply {
                name = "skin"
                alpha = 0.8f
                color = 0x3d4a57
                darkAlpha = 1f
            }

            b.setInteractive(false)
        }
    }

    /**
     * The control only needs to be a SkinnedContainer; its background is the initially invisible
     * empty skin.
     */
    private inner class HeaderLocationButtonStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val bkg = control as SkinnedContainer
            bkg.background = createEmptySkin()
        }
    }

    /**
     * Location button with a round-rect background on the usual key mapping and the shared focus
     * skin.
     */
    private inner class LocationButtonStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val btn = control as LocationButtonView
            btn.alphaKey = "alpha"
            btn.colorKey = "color"

            btn.background = AlphaSkin(SkinFrame(roundRectSkin,0f)).apply {
                name = "skin"
                alphaKey = "backgroundAlpha"
                colorKey = "backgroundColor"
                darkAlphaKey = "darkBackgroundAlpha"
                darkColorKey = "darkBackgroundColor"
            }

            btn.focusedSkin = createFocusedSkin()
        }
    }

    /**
     * Bound to the background skin name of ClassicInspector. It repeats the filters of
     * ClassicInspectorStyler and adds a round-rect backgroundSkin that sets only normal-mode keys.
     */
    private inner class ClassicInspectorBackgroundStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val inspector = control as ClassicInspectorView

            val imgFilter = secondaryFilter
            inspector.primaryShadow = primaryFilter
            inspector.shadowFilter = imgFilter
            inspector.textFilter = textFilter

            inspector.backgroundSkin = AlphaSkin(SkinFrame(roundRectSkin,0f)).apply {
                alphaKey = "backgroundAlpha"
                colorKey = "backgroundColor"
                name = "skin"
            }
        }
    }

    /**
     * Same filters as the background variant above, with no background skin.
     */
    private inner class ClassicInspectorStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val inspector = control as ClassicInspectorView

            val imgFilter = secondaryFilter
            inspector.primaryShadow = primaryFilter
            inspector.shadowFilter = imgFilter
            inspector.textFilter = textFilter
        }
    }

    /**
     * Bound to the background skin name of PhoneInspector. shadowFilter and secondaryShadow both
     * get the secondary filter, the text colour is a fixed white, and the round-rect
     * backgroundSkin sets only normal-mode keys.
     */
    private inner class PhoneInspectorBackgroundStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val inspector = control as PhoneInspectorView

            val imgFilter = secondaryFilter
            inspector.shadowFilter = imgFilter
            inspector.secondaryShadow = secondaryFilter
            inspector.textFilter = textFilter
            inspector.titleFilter = titleFilter
            inspector.textColor = 0xffffff

            inspector.backgroundSkin = AlphaSkin(SkinFrame(roundRectSkin,0f)).apply {
                alphaKey = "backgroundAlpha"
                colorKey = "backgroundColor"
                name = "skin"
            }
        }
    }

    /**
     * Same settings as the phone background variant above, minus the background skin.
     */
    private inner class PhoneInspectorStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val inspector = control as PhoneInspectorView

            val imgFilter = secondaryFilter
            inspector.shadowFilter = imgFilter
            inspector.secondaryShadow = secondaryFilter
            inspector.textFilter = textFilter
            inspector.titleFilter = titleFilter
            inspector.textColor = 0xffffff
        }
    }

    /**
     * Runs styleButton and then replaces its padding and square size. The size here is not
     * floored, so with scale 1.5 the button is 79.5 by 79.5.
     */
    private inner class TvButtonStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val button = control as Button2
            styleButton(button)
            val scale = scale
            button.paddingTop = 4 * scale
            button.paddingBottom = 4 * scale
            button.paddingLeft = 4 * scale
            button.paddingRight = 4 * scale
            button.width = 53 * scale
            button.height = 53 * scale


            button.fontStyle = primaryFilter
            button.upSkin = createBackgroundSkin()
            button.downSkin = createFocusedSkin()
            button.centered = true
        }
    }

    /**
     * Round-rect background with the normal key mapping.
     */
    private inner class WeatherStatePanelStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            (control as WeatherStatePanelView).background = createBackgroundSkin()
        }
    }

    /**
     * Registered under RsSkinnedContainer, the same name that SkinnedContainerStyler is registered
     * under in the init block.
     */
    private inner class BackgroundContainerStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            (control as SkinnedContainer).background = createBackgroundSkin()
        }
    }

    /**
     * Separators between day tiles use the reversed dark background skin.
     */
    private inner class DayTileSeparatorStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val separator = control as DayTileSeparatorView
            separator.background = createDarkBackgroundSkin()
        }
    }

    /**
     * A day tile gets three skins: a background from createTileSkin, a StateSkin pairing a front
     * tab with an inverted back tab, and, unless the debug flag is set, a second StateSkin used
     * when focused.
     */
    private inner class DayTileStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val tile = control as DayTileView

            tile.background = createTileSkin(tile)

            val brontFace = SkinFrame(roundTabSkin, 0f)

            // The front tab follows the plain background keys in both modes, so it does not switch
            // to the dark keys.
            val fSkin = AlphaSkin(brontFace).also {
                it.name = "front"
                it.alphaKey = "backgroundAlpha"
                it.colorKey = "backgroundColor"
                it.darkAlphaKey = "backgroundAlpha"
                it.darkColorKey = "backgroundColor"
            }

            // On large screens the inverted back tab gets leftEdge for today and rightEdge for
            // tomorrow, the same split createTileSkin uses. Other tiles keep the full frame.
            val bFrame = SkinFrame(roundTabInvertedSkin, 0f)
            val profile = DeviceProfile.profile
            if (profile.isLargeScreen) {
                if (tile.isToday) bFrame.leftEdge() else if (tile.isTomorrow) bFrame.rightEdge()
            }
            // The back tab follows the dark background keys in both modes.
            val bSkin = AlphaSkin(bFrame).also {
                it.name = "back"
                it.alphaKey = "darkBackgroundAlpha"
                it.colorKey = "darkBackgroundColor"
                it.darkAlphaKey = "darkBackgroundAlpha"
                it.darkColorKey = "darkBackgroundColor"
            }

            val skin = StateSkin(fSkin, bSkin)
            skin.name = "skin"
            tile.skin = skin

            // With DebugFlags.skipFocusSkin set, the tile gets neither a focused skin nor the
            // white tint.
            val skipFocusSkin = DebugFlags.skipFocusSkin
            if (!skipFocusSkin) {
                // The focused front mirrors the focus skin from createFocusedSkin, on the tab
                // texture. The focused back repeats the edge choice of the normal back and keeps
                // the dark background keys.
                tile.focusedSkin = StateSkin(AlphaSkin(SkinFrame(roundTabSkin,0f)).apply {
                    name = "frontFocusedSkin"
                    alpha = 1f
                    colorKey = "focusColor"
                    darkAlpha = 1f
                }, AlphaSkin(SkinFrame(roundTabInvertedSkin, 0f).apply {
                    if (profile.isLargeScreen) {
                        if (tile.isToday) this.leftEdge() else if (tile.isTomorrow) this.rightEdge()
                    }
                }).apply {
                    name = "backFocusedSkin"
                    alphaKey = "darkBackgroundAlpha"
                    colorKey = "darkBackgroundColor"
                }).apply {
                    name = "skin"
                }

                tile.tint = 0xffffff
            }

            tile.shadowFilter = secondaryFilter
            tile.textShadow = primaryFilter
        }
    }

    /**
     * Sets a fixed colour and alpha on the panel itself, the same values createDimShape uses.
     */
    private inner class ForecastPanelStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val panel = control as ForecastPanel
            panel.backgroundColor = 0x7d7d7d
            panel.backgroundAlpha = 0.55f
        }
    }

    /**
     * Builds the time bar: today, tomorrow and separator skins, then heights and margins per
     * device, the timeline stripe, the date marker cursor bitmaps and the marker filters.
     */
    private inner class TimeBarStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val timeBar = control as TimeBar

            val profile = DeviceProfile.profile
            // Large screens get a round-rect frame for today with right and left called; other
            // devices get a plain rectangle.
            val bkg = if (profile.isLargeScreen) {
                SkinFrame(roundRectSkin,0f).also {
                    it.right()
                    it.left()
                }
            } else {
                SolidRect()
            }

            timeBar.todaySkin = AlphaSkin(bkg).apply {
                name = "skin"
                alphaKey = "backgroundAlpha"
                colorKey = "backgroundColor"
            }

            // Both of the next two skins wrap a white SolidRect. Tomorrow follows the background
            // keys, while the separator follows the dark background keys.
            timeBar.tomorrowSkin = AlphaSkin(SolidRect().apply {
                val tomorrowSkinColor = 0xffffff
                setColor(tomorrowSkinColor)
            }).apply {
                name = "skin"
                alphaKey = "backgroundAlpha"
                colorKey = "backgroundColor"
            }

            timeBar.separatorSkin = AlphaSkin(SolidRect().apply {
                val separatorColor = 0xffffff
                setColor(separatorColor)
            }).apply {
                name = "skin"
                alphaKey = "darkBackgroundAlpha"
                colorKey = "darkBackgroundColor"
            }

            // Phone values first, overridden for any non-phone. With scale 1.5: phone height 96
            // and margin floor(37.5) = 37; otherwise height floor(127.5) = 127 and margin 60.
            // Sensitivity is floor(4*scale) in both branches.
            var barHeight = floor(64 * scale)
            timeBar.marginX = floor(25f * scale)
            timeBar.sensitivity = floor(4f * scale)
            if (!profile.isPhone) {
                barHeight = floor(85 * scale)
                timeBar.marginX = floor(40f * scale)
                timeBar.sensitivity = floor(4f * scale)
            }

            timeBar.setHeight(barHeight)

            // The scalable stripe texture is added as a child of the timeline before the
            // timeline's height is set.
            val stripe = TextureImage(timeStripeSkin, 0f).apply {
                name = "timeStripe"
            }
            timeBar.timeline.addChild(stripe)

            // Not floored, unlike barHeight: with scale 1.5, 22.5 on phones and 30 elsewhere.
            val stripeHeight = if (profile.isPhone) 15 * scale else 20 * scale

            timeBar.timeline.setHeight(stripeHeight)

            val indicatorProps = timeBar.dateMarker

            // Each cursor part wraps the region loaded at construction in a new Bitmap2, so every
            // time bar gets its own display objects.
            indicatorProps.cursor = Bitmap2(cursor, false)
            indicatorProps.cursorShadow = Bitmap2(cursorShadow, false)
            indicatorProps.cursorMark = Bitmap2(cursorDot, false)
            indicatorProps.cursorGlow = Bitmap2(cursorGlow, false)

            // Called once all four cursor bitmaps are in place.
            indicatorProps.update()

            timeBar.markers.also {
                it.filter = primaryFilter
                // Markers take the primary filter and 21.5*scale height on phones, 24*scale
                // elsewhere.
                it.setHeight(if (profile.isPhone) 21.5f * scale else 24f * scale)
            }

            timeBar.timeline.filter = stripeFilter
        }
    }

    /**
     * Leaves TimeLabel controls as they are, though the name still has a styler registered.
     */
    private inner class TimeLabelStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
        }
    }

    /**
     * Round-rect background; setAlternateMark is passed null.
     */
    private inner class TimeIndicatorStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {

            val indicator = control as TimeIndicator
            indicator.background = createBackgroundSkin()
            indicator.setAlternateMark(null)
        }
    }

    /**
     * Only the font style is set, using the secondary filter.
     */
    private inner class CopyrightBarStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            (control as CopyrightBar).fontStyle = secondaryFilter
        }
    }

    /**
     * The control is cast through the CrumbBarView import alias. It gets a selected and a normal
     * texture from the stage atlas.
     */
    private inner class WelraLorStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val welraLor = control as CrumbBarView

            val atlas = AppServices.requireStageServices().textureAtlas()
            welraLor.setSelectedTexture(atlas.requireSubTexture("android-crumb-selected"))
            welraLor.setCrumbTexture(atlas.requireSubTexture("android-crumb"))
        }
    }

    /**
     * The pointer's pivot X is set to half its width, so it is centred horizontally on the point
     * it is placed at. The highlight colour is read from uiManager each time a tooltip is styled.
     */
    private inner class TooltipStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {

            val tooltip = control as TooltipView

            val atlas = AppServices.requireStageServices().textureAtlas()
            val pointerTex = atlas.findSubTexture("tooltip-pointer")
            val pointer = Bitmap2(pointerTex, false)
            pointer.setPivotX(pointer.width / 2)
            tooltip.pointer = TooltipPointer(pointer)

            val highlightColor = uiManager.colorOf("highlightColor")
            tooltip.shadowFilter = secondaryFilter
            tooltip.highlightColor = highlightColor
        }
    }

    /**
     * Dim translucent rectangle as the background plus the shared round-rect focus skin.
     */
    private inner class SkinnedContainerStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val view = control as SkinnedContainer
            view.background = createDimShape()
            view.focusedSkin = createFocusedSkin()
        }
    }

    /**
     * Open so subclasses can change it. Unlike styleButton, it treats large screens like tablets:
     * with scale 1.5, floor(81) = 81 there and 54 on other devices. The minimums of 44*scale are
     * not floored.
     */
    protected open inner class RoundButtonStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            val button = control as Button2
            val minSize = 44 * scale
            button.minWidth = minSize
            button.minHeight = minSize

            button.alphaKey = "alpha"
            button.colorKey = "color"

            val profile = DeviceProfile.profile
            var size = floor(36 * scale)
            if (profile.isTablet || profile.isLargeScreen) {
                size = floor(54 * scale)
            }

            // The pressed skin passes a CircleShape body to createFocusedSkin, so it matches the
            // circular up skin.
            button.downSkin = createFocusedSkin(CircleShape())
            button.centered = true
            button.width = size
            button.height = size
            button.upSkin = createContainerSkin()
        }
    }

    /**
     * The top bar uses the reversed dark background skin, like the header.
     */
    private inner class TopBarStyler : ControlStyler() {
        override fun styleControl(control: CachedLayoutObject) {
            (control as TopBarView).background = createDarkBackgroundSkin()
        }
    }

    /**
     * After styleButton the colour keys are cleared. The round-rect skin has a fixed colour, alpha
     * 1 and 0.8 in dark mode.
     */
    private inner class ActionButtonStyler : ControlStyler() {

        override fun styleControl(control: CachedLayoutObject) {
            val btn = control as Button2
            styleButton(btn)
            btn.alphaKey = null
            btn.colorKey = null

            btn.upSkin = AlphaSkin(SkinFrame(roundRectSkin,0f)).apply {
                name = "skin"
                alpha = 1f
                color = 0x065190
                darkAlpha = 0.8f
            }
        }
    }

    /**
     * Taller button with wider padding than styleButton sets, and a new primary-filter label with
     * a white multiply colour at full alpha.
     */
    private inner class GameButtonStyler : ControlStyler() {

        override fun styleControl(control: CachedLayoutObject) {
            val button = control as Button2
            styleButton(button)
            button.minHeight = scale * 60
            button.paddingTop = scale * 8
            button.paddingBottom = scale * 8
            button.paddingLeft = scale * 16
            button.paddingRight = scale * 16
            button.alphaKey = null
            button.colorKey = null

            button.label = FilterFactory.instance.createLabel(primaryFilter).also { it.setMultColor(0xffffff); it.alpha = 1f }

            // A fixed colour for both modes, with alpha 0.8 normally and 0.6 in dark mode; the
            // keys were cleared above.
            button.upSkin = AlphaSkin(SkinFrame(roundRectSkin,0f)).apply {
                name = "skin"
                alpha = 0.8f
                color = 0x113f6f
                darkColor = 0x113f6f
                darkAlpha = 0.6f
            }
        }
    }
}
