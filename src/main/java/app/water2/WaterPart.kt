/*
 * Sets up an animated water surface on the water layer. initSheets fits it into a fixed base area
 * scaled to the landscape and configures one sheet from the shared water texture, plus an optional
 * second one. Wave amplitude and scale follow the context's wind through applySheet and
 * updateSheet. On activation, a sibling named "reflection_mc" is linked as the reflection when one
 * exists.
 */
package app.water2

import services.AppServices
import curve.Curve
import curve.CurvePoint
import math.MathUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import sheet.Sheet
import sheet.SheetLayer
import sheet.SheetPart
import kotlin.math.abs

class WaterPart : SheetPart("water_mc/waterPart_mc", null) {
    /**
     * Wind-to-amplitude multiplier keyed on wind speed; waveAmplitude reads it at the absolute
     * wind.
     */
    private val windCurve: Curve = Curve(
        arrayOf(
            CurvePoint(0f, 0.002f),
            CurvePoint(10f, 0.004f),
            CurvePoint(15f, 0.001f)
        )
    )

    init {
        this.setLayer(SheetLayer.WATER)
    }

    /**
     * Passes the wind with the ranges 0..20 and 0.4..0.7 to mapRange, recomputed on every read.
     */
    private val windScale: Float
        get() = MathUtils.mapRange(
            getLandscapeContext().getWind(),
            0f,
            20f,
            0.4f,
            0.7f
        )

    private val waveAmplitude: Float
        get() {
            val wind = getLandscapeContext().getWind()

            // An invisible part gets zero amplitude.
            if (this.isInvisible()) {
                return 0f
            }

            val multiplier = this.windCurve.value(abs(wind))
            // Example: a curve value of 0.004 at wind 10 gives 0.0006.
            return multiplier * 0.15f
        }

    override fun initSheets() {
        val scale = this.getScaleFactor()

        // The base area is given in unscaled landscape units
        val userTransform = Rect2(
            hitArea.x * scale,
            hitArea.y * scale,
            hitArea.width * scale,
            hitArea.height * scale
        )
        // With scale 2, the base area 330, 0, 690 by 75 becomes 660, 0, 1380 by 150.
        getSheetContainer().setUserTransform(userTransform)

        this.setSheetBounds(400f, 1500f)
        val sheet = Sheet(
            AppServices.instance.getResources().getWaterResources().getWaterTexture()
        )
        getSheetContainer().addSheet(sheet)

        sheet.setSize(5f * scale)
        sheet.duration = 1800L
        sheet.frequency = 120f
        sheet.setSpeed(120f)
        sheet.setWaveLength(70f * 3 * scale)
        sheet.x = 500f * scale
        sheet.setHeight(700f * scale)
        sheet.setSpread(100f)
        sheet.setWidth(420f)

        if (this.hasSecondSheet) {
            val secondSheet = this.addSecondSheet(sheet)
            secondSheet.setHeight(40f * scale)
            secondSheet.setWidth(420f)
            secondSheet.frequency = 20f
            getSheetContainer().addSheetAt(secondSheet)
        }
    }

    /**
     * applySheet uses four times the amplitude that updateSheet gives the container's own sheet.
     */
    override fun applySheet(msheet: Sheet) {
        msheet.setAmplitude(waveAmplitude * 4f)
        msheet.setScale(windScale)
    }

    override fun updateSheet() {
        // Requires initSheets to have added a sheet first.
        val sheet = checkNotNull(getSheetContainer().getSheet())
        sheet.setAmplitude(waveAmplitude)
        sheet.setScale(windScale)
    }

    override fun onActivate() {
        super.onActivate()
        // The part's view must exist by activation; the reflection is looked up among its parent's
        // children.
        val view = checkNotNull(this.view)
        val reflection: DisplayObject? =
            view.requireParent().getChildByNameOrNull("reflection_mc")
        if (reflection != null) {
            getSheetContainer().setReflection(reflection)
            this.ownScale = 400f
        }
    }

    companion object {
        /**
         * Base water area in unscaled landscape units, shared by every instance.
         */
        private val hitArea = Rect2(330f, 0f, 690f, 75f)
    }
}
