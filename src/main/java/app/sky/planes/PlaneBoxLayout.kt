/*
 * Sizes its first child, which must be a PlaneBox, to full width and 80% of this part's height,
 * with its y also at that 80% value; a 500-high part gives y 400 and height 400.
 */
package app.sky.planes

import app.ui.SizedDisplayObject
import skyview.Sky
import skyview.SkyPart

class PlaneBoxLayout(sky: Sky) : SkyPart(sky) {
    override fun doLayout() {
        val planeBox: SizedDisplayObject = getChildAt(0) as PlaneBox
        val fullWidth = width
        val fullHeight = height
        val height = fullHeight * 0.8f
        planeBox.setBounds(0f, height, fullWidth, height)
    }
}
