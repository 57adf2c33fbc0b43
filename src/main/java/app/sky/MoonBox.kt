/*
 * Draws the moon on the sky and keeps its visibility, place, size, phase, rotation and tint in
 * step with the sky model. The sky invalidates this part on full or light changes and when it
 * becomes visible, and onUpdate then runs updateMoon. updateMoon hides the sprite below the
 * horizon or when the daylight fade reaches zero, and otherwise sets it up from the model and the
 * astro state. The sprite is built lazily on the first getMoon call and shared by every step.
 */
package app.sky

import ic.ClassicSky
import skyview.SkyPart
import teltebex.RenderOptions as SkyModelDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Point2
import color.ColorUtils
import color.ColorTransforms
import v5.Tint
import kotlin.math.abs

class MoonBox(sky: ClassicSky): SkyPart(sky) {
    /**
     * Built only on the first getMoon() call, from the atlas of the ClassicSky this part belongs
     * to.
     */
    private val moonLazy = lazy {
        MoonSprite((this.sky as ClassicSky).atlas)
    }
    /**
     * Last fade value from computeOpacity, always in [0, 1], passed to the color transform at the
     * end of updateMoon.
     */
    private var opacity = 0f
    /**
     * Scratch objects filled in place by findTint and getMoonPosition on each update.
     */
    private val tmpVector = Tint()
    private val tmpPoint = Point2()

    init {
        name = "moonBox"
    }

    // The moon fades out while the luma rises from 0.05 to 0.6
    private fun computeOpacity(): Float {
        val dayMs = model.time
        // Light color at the sun's angle for the current model time; its luma decides the fade.
        val sunHeight = model.getLightColorAt(model.getSunAngle(dayMs))
        val precise = ColorUtils.luma(sunHeight)
        if (precise < 0.05f) return 1f
        if (precise >= 0.6f) return 0f
        // Linear in between, e.g. luma 0.325 gives 1 - 0.275 / 0.55 = 0.5.
        return 1 - (precise - 0.05f) / (0.6f - 0.05f)
    }

    fun getMoon(): MoonSprite {
        return moonLazy.value
    }

    private fun updateMoon() {
        var visible = model.isMoonBelowHorizon()
        // visible now holds the negation of isMoonBelowHorizon(), so the moon shows only above the
        // horizon.
        visible = !visible
        if (!visible) {
            getMoon().visible = visible
            return
        }
        // The fade is computed only once the moon is known to be above the horizon.
        opacity = computeOpacity()

        // A zero fade in full daylight hides the sprite and skips all later work.
        visible = opacity > 0
        getMoon().visible = visible
        if (!visible) return

        model.getMoonPosition(tmpPoint)
        getMoon().x = tmpPoint.x
        getMoon().y = tmpPoint.y
        // Scale is the model's moon size over 64, e.g. 32 gives 0.5.
        val scale = model.getMoonSize() / 64f
        // Scale is rewritten only when it moves by more than 0.005, so tiny changes leave it as it
        // is.
        if (abs(getMoon().scaleX - scale) > 0.005) {
            getMoon().scaleX = scale
            getMoon().scaleY = scale
        }
        getMoon().setTint(model.getMoonTint())

        getMoon().showPhase(context.getAstro().getSunMoonState().moonPhase.toFloat())
        val isSouthernHemisphere: Boolean = model.momentModel.latitude < 0
        // Shadow angle in degrees, e.g. moonAngle 30 gives -120, which is about -2.094 radians
        // after the conversion below.
        val angle = (-context.getAstro().getSunMoonState().moonAngle - 90).toFloat()
        // In the southern hemisphere the whole sprite turns by pi, while the shadow angle is set
        // separately on the shadow only.
        getMoon().rotation = if (isSouthernHemisphere) 3.1415927f else 0f
        val radian = angle * Math.PI / 180.0f
        getMoon().rotateShadow(radian.toFloat())
        // The atmosphere tint is looked up at the moon's screen y; when its amount is zero,
        // backColor stays 0.
        val info = model.getAtmosphere().findTint(getMoon().y, tmpVector)
        val amount = info.amount
        var backColor: Int = 0
        if (amount > 0) {
            backColor = ColorUtils.mix(info.color, amount)
        }
        // The stage's world matrix is reused as the color matrix, so this throws if the part is
        // not on a stage.
        val matrix = stage?.worldMatrix ?: error("Required value was null.")
        // White main color, the atmosphere back color and the fade go into the matrix, which is
        // applied to the body bitmap only.
        ColorTransforms.applyTint(matrix, 0xffffff, backColor, opacity)
        getMoon().bodyView.setColorTransform(matrix)
    }


    override fun onModelChanged(e: DeltaEvent) {
        val delta = e.delta as SkyModelDelta
        // Only a full change or a light change leads to a redraw.
        if (!(delta.all || delta.light != null)) return
        invalidate()
    }

    override fun onVisibilityChanged(value: Boolean) {
        if (!value) return
        // The sprite is added every time visibility turns on, and the redraw follows.
        addChild(getMoon())
        invalidate()
    }

    override fun onUpdate() {
        updateMoon()
    }

    companion object {
    }
}
