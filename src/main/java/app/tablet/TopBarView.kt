package app.tablet

import yo.lib.skin.SkinnedContainer

/**
 * The bar along the top of the tablet screen: a skinned strip (styled as "TopBar") the screen's
 * top controls are placed on.
 */
class TopBarView : SkinnedContainer(null) {
    override val title: String
        get() = "TopBar"
}
