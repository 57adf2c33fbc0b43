/*
 * Renders an overcast sheet over the sky from a texture layer with two scrolling offsets, plus a
 * haze-colored rectangle that fills the space from the layer's bottom down to the ground line. Sky
 * events, once the layer is ready, and becoming visible both lead into updateOvercast. It reads
 * the overcast transition phase and shows the sheet only while that phase is nonzero; otherwise it
 * calls DisplayUtil.nest with false for the rectangle. doUpdate sizes the rectangle and scrolls
 * the two offsets by the model's cloud offset. It tints the layers by blending the ramp's top and
 * bottom colors with a clamped overcast color, and writes the haze into two color layers only when
 * the haze has changed.
 */
package clouds

import color.ColorFilter
import color.ColorFilterUtils
import color.ColorUtils
import crash.CrashReporter as ErrorReporter
import layers.ColorLayer
import app.rendering.TextureRendererFactory
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.SolidRect
import teltebex.RenderOptions as SkyModelDelta
import skyview.Sky
import skyview.SkyLayer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class OvercastLayer(sky: Sky, overcastTexture: MpTexture) : SkyLayer(sky) {
    /**
     * Haze alpha and color last written to the color layers; doUpdate compares against them to
     * skip rewriting unchanged values.
     */
    private var lastLevel = 0f
    private var lastColor = 0
    private var topColor = 0
    private var bottomColor = 0
    /**
     * Overcast transition phase from the weather model, clamped to 0..1 in doUpdate before it
     * scales the layer tints.
     */
    private var transition = 1f
    private val overcastSprite: TextureLayer = TextureRendererFactory.createTextureLayer(overcastTexture)
    private val rect = SolidRect()
    private val colorFilter: ColorFilter = ColorFilter()

    init {
        // The sheet starts hidden and paused; updateOvercast and onPlayChanged change that later.
        overcastSprite.setTopColor(topColor)
        overcastSprite.setBottomColor(bottomColor)
        overcastSprite.setFrame(overcastSprite.frame)
        overcastSprite.setVisible(false)
        overcastSprite.setPlay(false)
        addChild(overcastSprite)
    }

    private fun updateOffsets(offsetX: Float, offsetY: Float) {
        // Offset slot 0 follows 1.5 times the input, while slot 1 moves the opposite way and
        // faster. For example, offsetX 10 gives slot 0 an x of 15, and slot 1 an x of -45 when
        // mostlyCloudy or -90 otherwise.
        val x = 1.5f * offsetX
        val y = 1.5f * offsetY
        overcastSprite.setOffset(0, x, y)
        val xx: Float
        val yy: Float
        if (model.momentModel.weather.sky.clouds == "mostlyCloudy") {
            xx = x * 3f
            yy = y * 3.5f
        } else {
            xx = x * 6f
            yy = y * 2f
        }
        overcastSprite.setOffset(1, -xx, -yy)
    }

    private fun updateOvercast() {
        transition = model.momentModel.weather.sky.overcastTransitionPhase

        // A phase of exactly 0 hides the sheet, and isVisible is also required for it to show.
        val value = transition != 0f
        overcastSprite.visible = isVisible && value
        if (value) {
            refresh()
        } else {
            DisplayUtil.nest(this, rect, false)
        }
    }

    override fun onSkyChanged(e: DeltaEvent) {
        // Events that arrive before the layer is ready are ignored.
        if (!isReady) return

        val delta = e.delta as SkyModelDelta
        val skyDelta = delta.contextDelta
        if (delta.all || skyDelta != null && (skyDelta.all || skyDelta.weather || skyDelta.light)) {
            updateOvercast()
        }
    }

    override fun onPlayChanged(play: Boolean) {
        overcastSprite.setPlay(play)
    }

    override fun onVisibleChanged(visible: Boolean) {
        if (!visible) return
        updateOvercast()
    }

    override fun doUpdate() {
        // The ground fill applies only while the sheet shows and groundY is a number.
        val isApplicable = overcastSprite.visible && !skyInfo.groundY().isNaN()

        DisplayUtil.nest(this, rect, isApplicable)
        if (isApplicable) {
            // Pixel height of the gap between horizon and ground, truncated to a whole number,
            // e.g. groundY 110, horizonY 100 and pixelScale 2 give 20.
            val extraHeight = ((skyInfo.groundY() - skyInfo.horizonY()) * skyInfo.pixelScale()).toInt().toFloat()
            if (extraHeight < 0) {
                // A negative gap is reported, and the rectangle keeps its previous color and
                // bounds.
                ErrorReporter.logException(IllegalStateException("extraHeight < 0"))
            } else {
                rect.color = model.haze.color
                rect.x = 0f
                // Starts right below the layer's rounded bottom edge and spans its full width.
                rect.y = height.roundToInt().toFloat()
                rect.width = width
                rect.height = extraHeight
            }
        }

        if (!overcastSprite.visible) return

        val ramp = skyRenderer.colorRamp()
        topColor = ramp.topColor()
        bottomColor = ramp.bottomColor()
        // One is added before truncation, e.g. a width of 100.4 gives 101.
        overcastSprite.setSize((width + 1f).toInt(), (height + 1f).toInt())
        var lineOffset = model.cloudOffset()
        // A NaN cloud offset is treated as 0 so the offsets stay finite.
        if (java.lang.Float.isNaN(lineOffset)) {
            lineOffset = 0f
        }
        // The vertical offset moves at half the rate of the horizontal offset.
        updateOffsets(lineOffset, lineOffset * 0.5f)
        var overcastColor = model.skyColors.overcastColor()
        // Maps ramp max alpha 0..1 onto 0.8..1; the filter step is skipped only when the bounds
        // are exactly 0 and 1.
        val maxColorAlpha = ramp.maxAlpha() * 0.2f + 0.8f
        val minColorAlpha = ramp.minAlpha()
        if (minColorAlpha != 0f || maxColorAlpha != 1f) {
            ColorFilterUtils.applyFilter(overcastColor, this.colorFilter)
            // The filter level is clamped into minColorAlpha..maxColorAlpha before conversion back
            // to a color, e.g. a level of 0.95 with a max of 0.9 becomes 0.9.
            if (colorFilter.level() < minColorAlpha) {
                colorFilter.setLevel(minColorAlpha)
            }
            if (colorFilter.level() > maxColorAlpha) {
                colorFilter.setLevel(maxColorAlpha)
            }
            overcastColor = ColorFilterUtils.filterColor(this.colorFilter)
        }
        val cloudColor1 = ColorUtils.blend(topColor, overcastColor)
        val cloudColor2 = ColorUtils.blend(bottomColor, overcastColor)
        // The clamped transition scales both tints, and the top layer gets 90% of it.
        val level = min(1f, max(0f, transition))
        overcastSprite.setLayerColor(cloudColor1, 0.9f * level)
        overcastSprite.setLayerAlpha(cloudColor2, level * 1f)
        val layers = overcastSprite.getLayers()
        val moisture = model.haze
        val color = moisture.color
        val alpha = moisture.alphaAt(500f)
        // The color layers are rewritten and invalidate() is called only when haze alpha moves by
        // more than 0.01 or its color changes.
        if (abs(lastLevel - alpha) > 0.01f || lastColor != color) {
            lastLevel = alpha
            lastColor = color
            // Layer 0 gets the haze color at alpha 204 with intensity from the haze alpha at 500;
            // layer 1 gets alpha 255 and intensity 1.
            val colorLayer1 = layers[0] as ColorLayer
            colorLayer1.setColor(color)
            colorLayer1.setAlpha(204f)
            colorLayer1.setIntensity(alpha)
            val colorLayer2 = layers[1] as ColorLayer
            colorLayer2.setColor(color)
            colorLayer2.setAlpha(255f)
            colorLayer2.setIntensity(1f)
            overcastSprite.invalidate()
        }
    }
}
