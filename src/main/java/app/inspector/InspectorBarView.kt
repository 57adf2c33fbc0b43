/*
 * Lays out one bar with primary text, an arrow, secondary text and trailing text, right-aligned in
 * the bar's width. init builds the four children, using the secondary font style for both the
 * secondary and trailing text. onResizeInternal positions only the visible children, rounding
 * coordinates down to whole pixels, and fixes the height at 24 dp-scaled units.
 */
package app.inspector

import app.clock2.ArrowIcon
import rs.lib.mp.pixi.Bitmap2
import scene.CachedLayoutObject
import services.AppServices
import font.ColorFilter2
import font.getHeight
import font.getWidth
import text.FilterFactory
import kotlin.math.floor
import kotlin.math.max

class InspectorBarView(inspector: PhoneInspectorView) : CachedLayoutObject() {
    val primaryText: ColorFilter2
    val secondaryText: ColorFilter2
    val trailingText: ColorFilter2
    val arrowIcon: ArrowIcon

    init {
        primaryText = FilterFactory.Factory.create(inspector.getPrimaryFontStyle())
        addChild(primaryText)

        val text2 = FilterFactory.Factory.create(inspector.getSecondaryFontStyle())
        text2.alignment = 0
        secondaryText = text2
        addChild(secondaryText)

        val text3 = FilterFactory.Factory.create(inspector.getSecondaryFontStyle())
        text3.alignment = 0
        trailingText = text3
        addChild(trailingText)

        val bitmap: Bitmap2 = AppServices.instance.get().getAtlas().createBitmap("arrow1")
        bitmap.setFilteringMode(2)
        arrowIcon = ArrowIcon(bitmap)
        arrowIcon.setAngle(0.5235988f)
        addChild(arrowIcon)
    }

    override fun onResizeInternal() {
        val scale = requireStage().getUiManager().getDpiScale()
        val primaryWidth = if (primaryText.isVisible()) primaryText.getWidth() else 0f
        val secondaryWidth = if (secondaryText.isVisible()) {
            // The secondary column is at least 24 * scale wide, plus the arrow and a 3 * scale gap
            // when the arrow shows.
            val arrowWidth = if (arrowIcon.isVisible()) (3 * scale + arrowIcon.getWidth()) else 0f
            max(secondaryText.getWidth(), 24 * scale) + arrowWidth
        } else {
            0f
        }
        val trailingWidth = if (trailingText.isVisible()) trailingText.getWidth() else 0f
        // Start x so that the content ends at the right edge. Example, scale 2, width 300, primary
        // 50, secondary 20, arrow 10, trailing 40: the column is max(20, 48) + 16 = 64, and x =
        // 300 - (50 + 6 + 64) = 180.
        var x = getWidth() - (primaryWidth + 3 * scale + max(secondaryWidth, trailingWidth))
        if (primaryText.isVisible()) {
            primaryText.setX(floor(x))
            primaryText.setY(floor(scale))
            x += primaryText.getWidth() + 2 * scale
        }
        // Trailing text sits on this row, which moves below the secondary text when that is
        // visible.
        var rowY = scale
        if (arrowIcon.isVisible()) {
            x += scale
            arrowIcon.setX(floor(x))
            x += arrowIcon.getWidth() + scale + scale
            arrowIcon.setY(floor(scale))
        }
        if (secondaryText.isVisible()) {
            secondaryText.setX(floor(x))
            secondaryText.setY(floor(scale))
            rowY = scale + secondaryText.getHeight()
        }
        if (primaryText.isVisible()) {
            // Trailing text starts in the column after the primary text, not after the arrow. In
            // the example that is 180 + 50 + 6 = 236.
            x = primaryText.getX() + primaryText.getWidth() + 3 * scale
        }
        if (trailingText.isVisible()) {
            trailingText.setX(floor(x))
            trailingText.setY(floor(rowY))
            val trailingHeight = trailingText.getHeight()
        }
        setHeight(24 * scale)
    }
}
