package app.clock2

import landscape.LandscapeView2
import yo.lib.skin.SkinnedContainer

/**
 * A panel showing [landscapeView] over its skinned background, the view filling the panel.
 * Subclasses name the panel (getPanelName), which is also the type it is styled as. In release
 * mode (set by the program outside debug builds) it is shown as the user sees it.
 */
open class LandscapePanel(val landscapeView: LandscapeView2) : SkinnedContainer(null) {
    var isReleaseMode = false

    init {
        addChild(landscapeView)
    }

    open fun getPanelName(): String = "AppLandscapePanel"

    override fun getDebugName(): String = getPanelName()

    override fun doLayout() {
        super.doLayout()
        landscapeView.setSize(width, height)
    }
}
