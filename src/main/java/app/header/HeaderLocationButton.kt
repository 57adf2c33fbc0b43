/*
 * Shows the selected location's title and optional subtitle as a header button that opens location
 * search when tapped. It adds a geo-location arrow icon for geo locations, and a search icon when
 * the model mode is 1. Listeners on style changes, location-manager changes and the selected
 * location feed `applyColors`, `loadRegionFlag` and `updateTexts`, which store texts and
 * invalidate. `doLayout` then truncates the texts to the free width and places icons and texts,
 * mirrored for RTL or centered for centered layouts. The text fields only exist after the first
 * `doStageAdded`, so text layout and coloring depend on the button having reached a stage.
 */
package app.header

import yo.lib.skin.SkinnedContainer
import scene.AlphaSkin
import scene.StyleSource
import scene.StyledSkinBuilder
import core.Clock
import core.Logger
import config.AppConfig
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.getHeight
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.RsMotionEvent as MotionEvent
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.thread.ThreadController
import font.ColorFilter2
import font.getHeight
import font.getWidth
import text.FilterFactory
import analytics.Analytics
import crash.CrashReporter as ErrorReporter
import device.DeviceProfile
import services.AppServices
import main.MainModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo

class HeaderLocationButton(
    private val header: HeaderBar
) : SkinnedContainer(null) {

    private val buttonName = "HeaderLocationButton"

    /**
     * Created in the first `doStageAdded`; Kotlin throws if these are read before that.
     */
    private lateinit var titleTxt: ColorFilter2
    private lateinit var summaryTxt: ColorFilter2

    /**
     * The title setters keep these consistent: a non-null override title clears the subtitle, and
     * a non-null location title clears the override. `doLayout` shows the override whenever it is
     * set.
     */
    private var locationTitle: String? = null
    private var locationSubtitle: String? = null
    private var overrideTitle: String? = null

    /**
     * Stays NaN until `doLayout` computes it from the button width minus margin and icons.
     */
    private var maxWidth = Float.NaN
    private var searchIcon: Bitmap2? = null
    private val geoIcon: Bitmap2

    private var showRegion = false
    /**
     * Makes the text fields get created once, even if the button is added to a stage again.
     */
    private var needsInit = true
    /**
     * True between `enterInitialSearch` and `exitInitialSearch`; mirrors the AlphaSkin highlight
     * state.
     */
    private var highlighted = false

    /**
     * `loadRegionFlag` posts its result back onto this controller, so `showRegion` is only written
     * there.
     */
    private val threadController: ThreadController = header.threadController

    private val colorListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            applyColors()
        }
    }

    private val regionListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            loadRegionFlag()
        }
    }

    private val locationListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            updateTexts()
        }
    }

    /**
     * Resolved through the header's controller on every access, not cached.
     */
    val model: MainModel
        get() = header.getController().getModel()

    init {
        val uiStyle = model.getStage().getStyle()
        val scale = uiStyle.getScale()
        val atlas: TextureAtlas = AppServices.getInstance().getUiAtlas()

        name = "location-button"
        setInteractive(true)

        isClickable = true

        setHorizontalMargin(8 * scale)

        val arrowBmp = Bitmap2(atlas.requireTexture("geo-location-arrow"))
        addChild(arrowBmp)
        geoIcon = arrowBmp

        // Shows "?" until the first real location title arrives and clears the override.
        setOverrideTitle("?")

        // In any other mode `searchIcon` stays null and layout reserves no space for it.
        if (model.getMode() == 1) {
            val bmp = Bitmap2(atlas.getTexture("search"))
            addChild(bmp)
            searchIcon = bmp
        }

        uiStyle.getOnChange().add(colorListener)

        // Subscribed on the Clock thread; `doDispose` removes it on the same thread.
        Clock.getThreadController().post {
            YoModel.locationManager.onChange.add(regionListener)
        }

        model.getLocationModel().getSelectedLocation().onChange.add(locationListener)

        // Deferred, so the button may already be disposed when this runs.
        Clock.getThreadController().post {
            if (isDisposed) return@post
            loadRegionFlag()
        }
    }

    override fun getDebugName(): String = buttonName

    /**
     * Ends the initial-search highlight before navigating; the navigation itself is posted and
     * skipped if the button is disposed meanwhile.
     */
    private fun openSearch() {
        if (highlighted) {
            exitInitialSearch()
        }
        Clock.getThreadController().post {
            if (isDisposed) return@post
            model.getNavigator().openLocationSearch()
        }
    }

    /**
     * The skin must be an AlphaSkin or the cast throws. The trailing `updateTexts` calls
     * `exitInitialSearch` again at once unless the selected location is a stub, so the highlight
     * only persists for stub locations.
     */
    fun enterInitialSearch() {
        Analytics.logEvent("enter_initial_search", null)
        highlighted = true
        val alphaSkin = getSkin() as AlphaSkin
        alphaSkin.startHighlight()
        updateTexts()
    }

    /**
     * The event is logged even when the call is rejected for not being highlighted.
     */
    private fun exitInitialSearch() {
        Analytics.logEvent("exit_initial_search", null)
        
        if (!highlighted) {
            Logger.error("Not in highlight state")
            return
        }
        
        highlighted = false
        val alphaSkin = getSkin() as AlphaSkin
        alphaSkin.stopHighlight()
        updateTexts()
    }

    /**
     * Returns early on an equal value, so repeated updates cause no extra invalidation.
     */
    fun setOverrideTitle(value: String?) {
        if (overrideTitle == value) return
        overrideTitle = value
        if (overrideTitle != null) {
            locationSubtitle = null
        }
        invalidate()
    }

    fun setLocationTitle(value: String?) {
        if (locationTitle == value) return
        locationTitle = value
        if (locationTitle != null) {
            overrideTitle = null
        }
        invalidate()
    }

    private fun setLocationSubtitle(value: String?) {
        if (locationSubtitle == value) return
        locationSubtitle = value
        invalidate()
    }

    /**
     * Reads the remote flag on the calling thread, then applies it and refreshes the texts on the
     * header's controller.
     */
    private fun loadRegionFlag() {
        if (isDisposed) return
        val show = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post {
            if (isDisposed) return@post
            showRegion = show
            updateTexts()
        }
    }

    private fun onRollOver() {
        setPressed(true)
    }

    /**
     * Search opens only if the release is still over the button and the event button is not 3;
     * pressed state is cleared either way.
     */
    private fun onRelease(e: MotionEvent) {
        setPressed(false)
        if (!isHit()) return
        if (e.getButton() == 3) return
        openSearch()
    }

    private fun updateHover() {
        setPressed(isHit())
    }

    /**
     * True for feature code exactly "PPLX" or any code starting with "ADM" (e.g. "ADM2"); a null
     * code gives false.
     */
    private fun isSettlement(info: LocationInfo): Boolean {
        val fc = info.getServerInfo().getFeatureCode() ?: return false
        val isPPLX = fc == "PPLX"
        val isAdmOrVariant = fc.indexOf("ADM") == 0
        return isPPLX || isAdmOrVariant
    }

    /**
     * Requires the selected location to have info, or `checkNotNull` throws. For geo locations the
     * subtitle is hidden when `showRegion` is off, or when the location is a district whose code
     * passes `isSettlement`. Example: geo, `showRegion` true, district, code "ADM3", so the title
     * stays and the subtitle is dropped.
     */
    private fun updateTexts() {
        val location = model.getLocationModel().getSelectedLocation()
        val info = checkNotNull(location.info)

        var hideSubtitle = false
        if (location.isGeoLocation()) {
            hideSubtitle = !showRegion

            if (info.getServerInfo().isDistrict) {
                if (isSettlement(info)) {
                    hideSubtitle = true
                }
            }
        }

        var title = info.formatTitle()
        var subtitle = info.formatSubtitle()
        if (hideSubtitle) subtitle = null

        if (location.isStubLocation()) {
            title = AppConfig.translate("Tap to search for a location")
            subtitle = null
        } else {
            if (highlighted) {
                exitInitialSearch()
            }
        }

        // Visibility here decides whether `doLayout` reserves width and a gap for the arrow.
        geoIcon.setVisible(location.isGeoLocation())

        setLocationTitle(title)
        setLocationSubtitle(subtitle)
        applyColors()

        invalidate()
        header.invalidate()
    }

    /**
     * Down presses, move re-checks the hit to keep pressed state in sync with the pointer, up may
     * trigger search.
     */
    override fun doMotion(e: MotionEvent) {
        if (!isInteractive()) return
        when {
            e.isDown() -> onRollOver()
            e.isMove() -> updateHover()
            e.isUp() -> onRelease(e)
        }
    }

    /**
     * Alignment 1 is set only for centered layouts; the subtitle starts hidden until `doLayout`
     * sees a subtitle.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (needsInit) {
            needsInit = false

            val styleBuilder: StyledSkinBuilder = stage.getStyle().getSkinBuilder()
            val factory: FilterFactory = FilterFactory

            titleTxt = factory.createTextField(styleBuilder.getTitleFontStyle())
            if (DeviceProfile.isCenteredLayout()) {
                titleTxt.alignment = 1
            }
            addChild(titleTxt)

            summaryTxt = factory.createTextField(styleBuilder.getSubtitleFontStyle())
            if (DeviceProfile.isCenteredLayout()) {
                summaryTxt.alignment = 1
            }
            addChild(summaryTxt)

            summaryTxt.setVisible(false)
        }
    }

    /**
     * Does nothing before the button is on a stage. The arrow gets 70% of the style alpha (alpha
     * 1.0 gives 0.7), while the search icon and texts get the full alpha.
     */
    private fun applyColors() {
        val stage: PixiStage = getStage() ?: return

        val uiStyle: StyleSource = stage.getStyle()

        applyTextColors()

        val baseColor = uiStyle.getInt("color")
        val alpha = uiStyle.getFloat("alpha")

        geoIcon.setColor(baseColor)
        geoIcon.setAlpha(0.7f * alpha)

        searchIcon?.let { icon ->
            icon.setColor(baseColor)
            icon.setAlpha(alpha)
        }
    }

    private fun applyTextColors() {
        val uiStyle: StyleSource = requireStage().getStyle()
        val baseColor = uiStyle.getInt("color")
        val alpha = uiStyle.getFloat("alpha")

        titleTxt.setMultColor(baseColor)
        titleTxt.setAlpha(alpha)

        summaryTxt.setMultColor(baseColor)
        summaryTxt.setAlpha(alpha)
    }

    /**
     * First measures the full text with no width limit. If it is too wide, it drops one trailing
     * character at a time and appends "..." until it fits or 200 tries pass. Example:
     * "Springfield" becomes "Springfiel...", "Springfie...", and so on. Emptying the text leaves
     * just "...".
     */
    private fun wrapTextToField(field: ColorFilter2, text: String?, maxW: Float) {
        var value = text ?: ""
        if (maxW.isNaN()) {
            ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }

        field.setMaxWidth(Float.NaN)
        field.setText(value)

        if (field.getWidth() <= maxW) return

        var iterations = 0
        var truncated = value

        // Trim one char and re-measure until fits or too many iterations
        while (iterations < 200 && truncated.isNotEmpty()) {
            truncated = truncated.substring(0, truncated.length - 1)
            field.setText(truncated + "...")
            if (field.getWidth() <= maxW) break
            iterations++
        }

        if (iterations == 200) {
            ErrorReporter.report(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
        }
    }

    /**
     * Example with scale 2, width 400, margin 16 and a large width limit: `maxWidth` is 384. A
     * 48-wide search icon removes 48 + 2×24, giving 288. A 24-wide arrow removes 24 + 16, giving
     * 248.
     */
    override fun doLayout() {
        val w = getWidth()
        if (w == 0f) return

        val mirror = AppConfig.isRtl

        val scale = requireStage().getStyle().getScale()
        val padding = 12 * scale
        val gap: Float = 8 * scale

        maxWidth = minOf(getWidthLimit(), w - horizontalMargin)

        if (searchIcon != null) {
            maxWidth -= searchIcon!!.getWidth() + 2 * padding
        }

        if (geoIcon.isVisible()) {
            maxWidth = maxWidth - geoIcon.getWidth() - gap
        }

        // Only reported; layout continues with the small width.
        if (maxWidth < 10f) {
            val errMessage = "HeaderLocationButton.maxWidth is small, maxWidth=$maxWidth" +
                    ", getIconWidth()=${getWidth()}" +
                    ", gap=$gap" +
                    ", searchIcon=${searchIcon?.getWidth() ?: "null"}" +
                    ", geoLocationIcon=${geoIcon.getWidth()}"
            ErrorReporter.report(IllegalStateException(errMessage))
        }

        // The override title and a title without a subtitle wrap onto up to two lines. With a
        // subtitle, both lines are truncated to one line each.
        titleTxt.setMaxLines(2)

        if (overrideTitle != null) {
            titleTxt.setMaxWidth(maxWidth)
            titleTxt.setText(overrideTitle!!)
            summaryTxt.setVisible(false)
        } else {
            summaryTxt.setVisible(locationSubtitle != null)
            if (summaryTxt.isVisible()) {
                wrapTextToField(titleTxt, locationTitle, maxWidth)
                wrapTextToField(summaryTxt, locationSubtitle, maxWidth)
            } else {
                titleTxt.setMaxWidth(maxWidth)
                titleTxt.setText(locationTitle ?: "")
            }
        }

        var textWidth = titleTxt.getWidth()

        if (summaryTxt.isVisible()) {
            textWidth = maxOf(
                textWidth,
                summaryTxt.getWidth()
            )
        }

        // Total width of arrow, gap, text and search icon with padding; used to center the group
        // in centered layouts.
        var centerRegionW = textWidth

        if (geoIcon.isVisible()) {
            centerRegionW = geoIcon.getWidth() + gap + textWidth
        }

        if (searchIcon != null) {
            centerRegionW += searchIcon!!.getWidth() + padding * 2
        }

        val centerY = getHeight() / 2f

        // When mirrored, x runs leftward from a negative margin and each element's width is
        // subtracted before it is placed.
        var startX = if (mirror) {
            -horizontalMargin
        } else {
            horizontalMargin
        }

        if (DeviceProfile.isCenteredLayout()) {
            startX = getWidth() / 2f - centerRegionW / 2f
        }

        if (geoIcon.isVisible()) {
            if (mirror) startX -= geoIcon.getWidth()
            geoIcon.setX(startX)

            if (mirror) {
                startX -= gap
            } else {
                startX += geoIcon.getWidth() + gap
            }
        }

        if (mirror) {
            startX -= titleTxt.getWidth()
        }

        if (DeviceProfile.isCenteredLayout()) {
            titleTxt.setX(startX + textWidth / 2f - titleTxt.getWidth() / 2f)
        } else {
            titleTxt.setX(startX)
        }

        // Two-line stack: title `gap` from the top, subtitle 4×scale below it. The right edges
        // align when mirrored; both are centered on `textWidth` in centered layouts.
        if (summaryTxt.isVisible()) {
            titleTxt.setY(gap)
            summaryTxt.setY(gap + titleTxt.getHeight() + 4 * scale)
            if (DeviceProfile.isCenteredLayout()) {
                summaryTxt.setX(startX + textWidth / 2f - summaryTxt.getWidth() / 2f)
            } else {
                summaryTxt.setX(if (mirror) startX + titleTxt.getWidth() - summaryTxt.getWidth() else startX)
            }
            if (geoIcon.isVisible()) {
                geoIcon.setY(titleTxt.getY() + titleTxt.getHeight() / 2f - geoIcon.getHeight() / 2f)
            }
        } else {
            titleTxt.setY(centerY - titleTxt.getHeight() / 2f)
        }

        // Align the icon with the first text line, using integer half of the font size
        val fontSize = titleTxt.getFontStyle().getSize()

        geoIcon.setY(titleTxt.getY() + fontSize / 2 - geoIcon.getHeight() / 2f)

        // Placed at the right edge less its width and padding, or at the right edge of the
        // centered group. When mirrored, it is placed at -w + padding.
        if (searchIcon != null) {
            val searchX: Float = if (DeviceProfile.isCenteredLayout()) {
                getWidth() / 2f + centerRegionW / 2f - (searchIcon!!.getWidth() + padding)
            } else {
                w - (searchIcon!!.getWidth() + padding)
            }
            val valSearchX = if (mirror) {
                -w + padding
            } else {
                searchX
            }
            searchIcon!!.setX(valSearchX)
            searchIcon!!.setY(centerY - searchIcon!!.getHeight() / 2f)
        }
    }

    /**
     * Removes the three listeners added in `init`; the location-manager listener is removed on the
     * Clock thread, matching how it was added.
     */
    override fun doDispose() {
        model.getStage().getStyle().getOnChange().remove(colorListener)

        Clock.getThreadController().post {
            YoModel.locationManager.onChange.remove(regionListener)
        }

        model.getLocationModel().getSelectedLocation().onChange.remove(locationListener)
        super.doDispose()
    }
}
