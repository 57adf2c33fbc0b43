/*
 * Shows the current temperature from the moment model's weather as centred text inside a skinned
 * box, with a triangle expand mark that is visible while the indicator is expanded. doInit creates
 * the text and the mark. While the container is on a stage it listens for UI style changes, moment
 * changes, hub updates and resizes, and each of these leads to updateLayout or updateColors. It
 * stops listening when it is removed from the stage. updateLayout sets the size, text style and
 * text and then invalidates, after which doLayout centres the text and places the mark.
 */
package app.clock2

import kotlin.math.floor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import services.AppServices
import device.DeviceProfile
import font.ColorFilter2
import text.FilterFactory
import font.ShadowFilter
import yo.lib.moment.MomentHub
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.skin.SkinnedContainer
import timer.CountdownTimer

class TemperatureIndicator(private val momentModel: MomentModel) : SkinnedContainer(null) {
    /**
     * Backing flag for isExpanded; it controls whether the expand mark is visible.
     */
    private var expanded = false
    @JvmField
    var onExpanded = Signal<Unit?>()
    private var collapsedMark: DisplayContainer? = null
    lateinit var txt: ColorFilter2
        private set
    private var useAlternateMark = false
    private var hidden = false
    private lateinit var expandMark: DisplayObject
    private var animation: CountdownTimer? = null
    private val maxWidth = 1500
    
    private val momentListener = object : EventListener<DeltaEvent?> {
        override fun onEvent(e: DeltaEvent?) {
            // Casts without checks: the moment model's change signal must deliver a DeltaEvent
            // carrying a MomentModelDelta, or this throws.
            val delta = (e as DeltaEvent).delta as MomentModelDelta
            // Only full or weather changes can change the shown temperature, so other deltas skip
            // the relayout.
            if (delta.all || delta.weather) {
                updateLayout()
            }
        }
    }
    private val threadListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            // The update is deferred through the thread controller. By the time it runs, the
            // indicator may have left the stage, and updateLayout would then fail in requireStage,
            // hence the stage check.
            threadController.invokeLater { if (stage != null) updateLayout() }
        }
    }
    private val relayoutListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            updateLayout()
        }
    }
    private val colorListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            updateColors()
        }
    }
    private val alphaListener = object : EventListener<Event?> {
        override fun onEvent(e: Event?) {
            if (!hidden) return
            if (!isInitialized()) return
            // Triangle wave between 0 and 1 over each animation period
            val a = Math.abs(checkNotNull(animation).getElapsed() % maxWidth / maxWidth.toFloat() - 0.5f) * 2f
            val maxAlpha = 1f
            var alpha = a * maxAlpha
            if (!isWorldEnabled) {
                alpha *= 0.5f
            }
            expandMark.setAlpha(alpha)
        }
    }

    private fun updateLayout() {
        val stage = requireStage()
        val uiScale = stage.getUiManager().getScale()
        // Base box is 140 by 45 units, times the UI scale, then times the device factor. With
        // scale 2 on desktop this gives 392 by 126; on a mobile in portrait it gives 224 by 72.
        var width = 140 * uiScale
        var height = 45 * uiScale
        val mobileFactor = if (DeviceProfile.isMobile()) {
            if (stage.isLandscape()) 1f else 0.8f
        } else {
            1.4f
        }
        width *= mobileFactor
        height *= mobileFactor
        setSize(width, height)
        val margin = 40 * uiScale
        // Padded size adds a fixed margin of 40 units times the UI scale, giving 472 by 206 for
        // the desktop case above.
        paddedHeight = height + margin
        paddedWidth = width + margin
        // Reapplies the text style because a resize can flip the orientation test in textPosition.
        txt.setStyle(textPosition)
        val temperature = WeatherUtil.formatTemperature(momentModel.weather, false,  false)
        txt.setText(temperature)
        updateColors()
        expandMark.setVisible(expanded)
        invalidate()
    }

    private fun updateColors() {
        val stage = requireStage()
        val style = stage.getUiManager()
        // Colour and alpha come from the UI manager's style keys. Alpha is halved while the world
        // is disabled, so 0.8 becomes 0.4.
        val color = style.getInt("color")
        val maxAlpha = style.getFloat("alpha")
        var alpha = maxAlpha
        if (!isWorldEnabled) {
            alpha *= 0.5f
        }
        txt.setMultColor(color)
        txt.setAlpha(alpha)
        expandMark.setColor(color)
        // While hidden, this method leaves the mark's alpha as it is.
        if (!hidden) {
            expandMark.setAlpha(alpha)
        }
    }

    private var compact = false

    /** Compact: the small text style (e.g. under an open HUD in portrait). */
    fun setCompact(value: Boolean) {
        if (compact == value) return
        compact = value
        // textPosition needs a stage, and txt exists only after doInit, so the style is applied
        // now only when both hold. Otherwise the next updateLayout applies it.
        if (isInitialized() && stage != null) {
            txt.setStyle(textPosition)
        }
        invalidate()
    }

    private val textPosition: ShadowFilter
        get() {
            val stage = requireStage()
            val style = stage.getUiManager()
            // Mobile portrait always gets the compact style, so setCompact(false) alone does not
            // bring back the default style there.
            return if (compact || DeviceProfile.isMobile() && !stage.isLandscape()) style.getTextStyles().getCompactStyle() else style.getTextStyles().getDefaultStyle()
        }

    override fun selectSkin(): DisplayObject? {
        val base = getDefaultSkin()  
        return if (useAlternateMark) collapsedMark else base
    }

    override fun doDispose() {
        super.doDispose()
        // Disposes any timer and clears the reference, so a second dispose does not touch it
        // again.
        animation?.dispose()
        animation = null
    }

    override fun doInit() {
        // The initial style comes from textPosition, which reads the stage's UI manager, so this
        // needs a stage to be attached.
        val txt = FilterFactory.instance.create(textPosition)
        addChild(txt)
        this.txt = txt
        val expandMark = AppServices.instance.getContext().getAtlas().createSprite("left-expand-triangle")
        expandMark.setColor(0xFFFFFF)
        // Hidden until the indicator is expanded; updateColors later replaces the white with the
        // style colour.
        expandMark.setVisible(false)
        addChild(expandMark)
        this.expandMark = expandMark
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        stage.getUiManager().getChangeSignal().addListener(colorListener)
        momentModel.onChange.addListener(momentListener)
        MomentHub.updates.addListener(threadListener)
        stage.getResizeSignal().addListener(relayoutListener)
        // The first layout runs after subscribing and relies on txt and expandMark having been
        // created in doInit.
        updateLayout()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Removes the same four listeners added in doStageAdded, so none of them fire for a
        // detached indicator.
        requireStage().getUiManager().getChangeSignal().removeListener(colorListener)
        momentModel.onChange.removeListener(momentListener)
        MomentHub.updates.removeListener(threadListener)
        requireStage().getResizeSignal().removeListener(relayoutListener)
    }

    override fun doLayout() {
        if (isSkinInvalid()) {
            validateSkin()
        }
        // Centres the text and floors to whole pixels: a 392-wide box with 100-wide text gives x =
        // 146.
        txt.setX(floor(width / 2f - txt.width / 2f))
        txt.setY(floor(height / 2f - txt.height / 2f))
        val uiScale = requireStage().getUiManager().getScale()
        val pad = 4f
        expandMark.setX(floor(pad * uiScale))
        // The mark sits 4 units times the UI scale from the left edge, centred vertically on the
        // actual height.
        expandMark.setY(floor(actualHeight / 2f - DisplayUtil.getHeight(expandMark) / 2))
        DisplayUtil.setSize(getSkin(), actualWidth, actualHeight)
        updateColors()
    }

    var isExpanded: Boolean
        get() = expanded
        set(expanded) {
            // Setting the same value returns early, so onExpanded fires once for each real change.
            if (isExpanded == expanded) return
            this.expanded = expanded
            // expandMark is assigned only in doInit, so before that only the flag changes, and
            // updateLayout applies it later.
            if (isInitialized()) {
                expandMark.setVisible(expanded)
            }
            invalidateSkin()
            onExpanded.dispatch(null)
        }

    override val title = "TemperatureIndicator"
    init {
        name = "TemperatureIndicator"
    }

    companion object
}
