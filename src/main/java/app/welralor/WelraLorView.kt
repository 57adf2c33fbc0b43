/*
 * Lays out a centered row of crumbCount dots: the one at selectedIndex uses the selected texture,
 * and the rest come from a pool of crumbTexture bitmaps. The setters only store values and
 * invalidate the layout. doLayout resizes the pool to crumbCount - 1, positions every dot at a
 * fixed spacing and sets the layout height. When crumbCount is 2 or more and selectedIndex is in
 * range, doLayout reads selectedCrumb, so setSelectedTexture must have been called by then.
 */
package app.welralor

import kotlin.math.floor

import rs.lib.mp.pixi.Bitmap2
import rs.lib.mp.pixi.TextureRegion

import scene.CachedLayoutObject

class WelraLorView : CachedLayoutObject() {

    companion object {

    }

    private var crumbCount = 0
    private var selectedIndex = 0
    private lateinit var selectedCrumb: Bitmap2
    private var crumbTexture: TextureRegion? = null
    private val crumbs = ArrayList<Bitmap2>()

    override fun getLabel(): String = "WelraLor"

    fun setCrumbCount(value: Int) {
        if (crumbCount == value) return
        crumbCount = value
        invalidateLayout()
    }

    fun setCrumbTexture(texture: TextureRegion?) {
        crumbTexture = texture
        // Drops all pooled crumbs so the next layout rebuilds them with the new texture.
        for (crumb in crumbs) removeChild(crumb)
        crumbs.clear()
        invalidateLayout()
    }

    fun setSelectedTexture(subTexture: TextureRegion) {
        if (this::selectedCrumb.isInitialized && selectedCrumb.parent != null) removeChild(selectedCrumb)
        selectedCrumb = Bitmap2(subTexture)
        invalidateLayout()
    }

    fun setSelectedIndex(index: Int) {
        if (selectedIndex == index) return
        selectedIndex = index
        invalidateLayout()
    }


    override fun doLayout() {
        val scale = requireStage().uiManager.displayScale
        val texture = crumbTexture ?: return
        var index = crumbs.size
        // Shrinks the pool from the end down to crumbCount - 1 (zero when crumbCount ≤ 1). For
        // example, a pool of 5 with crumbCount 3 removes indices 4, 3 and 2, leaving 2.
        if (crumbCount -1 < crumbs.size) {
            for (i in maxOf(crumbCount - 1, 0) until index) {
                val crumb = crumbs.removeAt(--index)
                removeChild(crumb)
            }
        }
        // With one dot or none, nothing is drawn.
        if (crumbCount <= 1) {
            if (this::selectedCrumb.isInitialized && selectedCrumb.parent != null) removeChild(selectedCrumb)
            return
        }
        if (crumbCount -1 > index) {
            while(index < crumbCount -1) {
                val crumb = Bitmap2(texture)
                crumbs.add(crumb)
                addChild(crumb)
                index++
            }
        }
        // An out-of-range selection leaves the pool built but nothing positioned.
        if (selectedIndex >= crumbCount) return
        if (selectedCrumb.parent == null) {
            addChild(selectedCrumb)
        }
        val gap = 16f * scale
        val margin = 4f * scale
        index = 0
        for (i in 0 until crumbCount) {
            val crumb = if (selectedIndex == i) selectedCrumb else crumbs[index++]
            // Offsets are centered on width / 2. For example, with crumbCount 3 and scale 1, dots
            // sit at -16, 0 and +16, each shifted left by half its width and floored.
            val x = floor(width / 2f + (i - (crumbCount - 1) / 2f) * gap - crumb.width / 2f).toFloat()
            // Centers each dot vertically on a line margin pixels below the top.
            val y = floor(margin - crumb.height / 2)
            crumb.x = x
            crumb.y = y
        }
        val height = margin + selectedCrumb.height + 2
        setLayoutSize(width, height, false)
        // Drawn at half opacity when the world is disabled.
        alpha = if (isWorldEnabled) 1f else 0.5f
    }


}
