/*
 * Drives the pond's animated water sheet from the landscape wind. onInit sizes the hit area and
 * builds the main sheet, plus a reflection sheet when hasReflection is set, with lengths scaled by
 * the global scale. onTopUpdated and onSheetChanged then set wave height and alpha from the
 * current wind. onAttached uses a "topReflection" sibling when the parent has one.
 */
package app.landscape3

import sheet.SheetLayer
import sheet.SheetPart as WaterPartBase
import sheet.Sheet as WaterSheet
import services.AppServices
import math.MathUtils
import curve.Curve
import curve.CurvePoint
import rs.lib.mp.pixi.Rect2
import kotlin.math.abs

class PondWaterPart : WaterPartBase("pond_water/water_part", null) {
    /**
     * Gives 0.002 at wind 0, 0.004 at 10 and 0.001 at 15, so the largest listed factor is at a
     * moderate wind rather than the strongest.
     */
    private val waterCurve = Curve(arrayOf(CurvePoint(0.0f, 0.002f), CurvePoint(10.0f, 0.004f), CurvePoint(15.0f, 0.001f)))

    init {
        sheetMode = SheetLayer.DEFAULT
    }

    private fun computeAlpha(): Float {
        // Maps wind over 0 to 20 onto an alpha of 0.4 to 0.7. Unlike computeOffset, it uses the
        // signed wind.
        return MathUtils.interpolate(landscape.wind, 0.0f, 20.0f, 0.4f, 0.7f)
    }

    private fun computeOffset(): Float {
        val w = landscape.wind
        // abs drops the wind direction, and a disabled part gets no waves. At a wind of 10 the
        // curve point gives 0.004, so the offset is 0.004 × 0.03 = 0.00012.
        return if (isDisabled) 0f else waterCurve.getValue(abs(w)) * 0.03f
    }

    override fun onInit() {
        // The hit area is BOUNDS scaled by the global scale. With a global scale of 2 it becomes
        // 660 by 80 at the origin.
        val global = getGlobalScale()
        val bounds = Rect2(
            BOUNDS.x * global,
            BOUNDS.y * global,
            BOUNDS.width * global,
            BOUNDS.height * global
        )
        waterSheets.hitRect = bounds
        setSheetSize(400.0f, 500.0f)
        val texture = AppServices.instance.getResources().getWaterResources().getWaterTexture()
        val mainSheet = WaterSheet(texture)
        waterSheets.addMainSheet(mainSheet)
        // Spacing, length, x and depth follow the global scale. Duration, amplitude, rows,
        // segments and resolution stay fixed at any scale.
        mainSheet.setSpacing(global * 5.0f)
        mainSheet.duration = 1800L
        mainSheet.amplitude = 120.0f
        mainSheet.rows = 120.0f
        mainSheet.length = global * 210.0f
        mainSheet.x = global * 165.0f
        mainSheet.setDepth(global * 330.0f)
        mainSheet.setSegments(300.0f)
        mainSheet.setResolution(920.0f)
        if (hasReflection) {
            val reflectionSheet = createReflectionSheet(mainSheet)
            reflectionSheet.setDepth(global * 40.0f)
            reflectionSheet.setResolution(920.0f)
            reflectionSheet.amplitude = 20.0f
            waterSheets.addReflectionSheet(reflectionSheet)
        }
    }

    override fun onSheetChanged(msheet: WaterSheet) {
        // Sheets reported as changed get two and a half times the main sheet's wave height, for
        // example 0.0003 instead of 0.00012 at a wind of 10.
        msheet.setWaveHeight(2.5f * computeOffset())
        msheet.setAlpha(computeAlpha())
    }

    override fun onTopUpdated() {
        // Throws if onInit has not yet added a main sheet.
        val mainSheet = checkNotNull(waterSheets.mainSheet)
        mainSheet.setWaveHeight(computeOffset())
        mainSheet.setAlpha(computeAlpha())
    }

    override fun onAttached() {
        super.onAttached()
        // Needs a sprite that has a parent. The reflection is looked up only among that parent's
        // children, and the offset of 500 is set only when it is found.
        val parent = checkNotNull(sprite).requireParent()
        val reflection = parent.getChildByNameOrNull("topReflection")
        if (reflection != null) {
            waterSheets.reflection = reflection
            reflectionOffset = 500.0f
        }
    }

    companion object {
        private val BOUNDS = Rect2(0.0f, 0.0f, 330.0f, 40.0f)
    }
}
